/*
 * Computes meditation streak figures from session records ordered newest day first, several
 * records per day allowed. The constructor shifts "now" by the day-start offset, then groups the
 * records into runs of consecutive days, each a Sequence that sums seconds per day and counts days
 * that met the daily target. Finally it reads the longest run, the run that begins today, today's
 * total and whether the target was reached.
 */
package com.quadelio.meditation;

import com.quadelio.meditation.model.SequenceData;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class Statistics {

    /**
     * All results stay 0 or false when there are no records.
     */
    private int longestSequence = 0;
    private int daysInCurrentSequence = 0;
    private int timeToday = 0;
    private boolean targetHitToday = false;
    private int dailyTarget = 0;

    /**
     * dailyTarget is in seconds, in the same unit as each record's actual time.
     */
    public Statistics(SequenceData[] sequences, int dailyTarget, String dayStartTime) {
        DateTime today = StaticUtils.getDateTimeNowForCurrentTimezone();
        Log.verbose("Today date time: " + today);
        // With day start "05:30" the offset is -330 minutes, so at 03:00 "today" is still the
        // previous calendar day.
        today = today.plusMinutes(StaticUtils.calculateStatsOffsetInMinutes(dayStartTime));
        Log.verbose("Today date time with offset: " + today);

        this.dailyTarget = dailyTarget;
        
        Log.v("Creating statistics for dailyTarget = " + dailyTarget + " seconds for today: " + StaticUtils.formatReadableDateTime(today));

        analyse(sequences, today);
    }

    private void analyse(SequenceData[] sequences, DateTime today) {
        int N = sequences.length;
        if( N == 0 ) {
            // An empty array leaves every result at its default.
            return;
        }
        
        Sequence currentSequence = new Sequence(dailyTarget, today);
        List<Sequence> list = new ArrayList<Sequence>();
        
        list.add(currentSequence);

        // When the newest record is not for today, a zero-time record for today is put in front so
        // the first run always starts today.
        if (N > 0) { // Check the first date against today date
            DateTime firstD = new DateTime(sequences[0].getDay());
            if (!Sequence.dateMatches(firstD, today)) {
                N++;

                SequenceData[] tmp = new SequenceData[N + 1];
                tmp[0] = new SequenceData(0, today);
                for (int i = 1; i < N; i++) {
                    tmp[i] = sequences[i - 1];
                }
                sequences = tmp;
            }

        }

        // Each record joins the current run; when the run refuses it because of a gap or a short
        // previous day, a new run starts with that record.
        for (int i = 0; i < N; i++) {
            SequenceData nextD = sequences[i];
            boolean ok = currentSequence.add(nextD);
            if (!ok) {
                currentSequence = new Sequence(dailyTarget, today);
                currentSequence.add(nextD);
                list.add(currentSequence);
            }
        }

        for (Sequence sequence : list) {
            int current = sequence.getDaysInSequence();
            if (current > longestSequence) {
                longestSequence = current;
            }          
            
            // Only a run whose newest day is today sets the current-streak figures; index 0 holds
            // that day's total.
            if( Sequence.dateMatches(sequence.getFirstDay(), today) ) {
                daysInCurrentSequence = sequence.getDaysInSequence();
                timeToday = sequence.getTimeForDay(0);
                targetHitToday = timeToday >= dailyTarget;
            }
        }
    }

    public int getTimeForToday() {
        return timeToday;
    }

    public int getLongestSequence() {
        return longestSequence;
    }

    public int getCurrentSequence() {
        return daysInCurrentSequence;
    }
    
    public boolean isTargetHitToday() {
        return targetHitToday;
    }
    
    public int getDailyTarget() {
        return dailyTarget;
    }

    /**
     * Collects one run of consecutive days from newest to oldest; timesForEachDay index 0 is the
     * newest day.
     */
    private static class Sequence {

        private DateTime firstDay;
        private DateTime lastDay;
        private DateTime nextDayInSequence;

        private boolean dayCounted = false;
        private int currentDay = 0;

        private int daysInSequence = 0;

        private List<Integer> timesForEachDay = new ArrayList<Integer>();

        private int targetDailyTime;
        private DateTime today;

        Sequence(int targetTime, DateTime today) {
            this.targetDailyTime = targetTime;
            this.today = today;
        }

        /**
         * Example with target 600: today 0, yesterday 900, the day before 300. Today starts the
         * run, yesterday is let in by the today exemption and counted, and the day before is let
         * in because yesterday met the target but is not counted, so daysInSequence is 1 and an
         * earlier day would be refused.
         */
        boolean add(SequenceData data) {
            boolean result = true;

            DateTime currentDay = data.getDay();

            if (lastDay == null) {
                updateLastDay(currentDay);
                firstDay = new DateTime(lastDay);
                addTime(data);
            } else {
                // A second record for the same day only adds to that day's total.
                if (dateMatches(currentDay, lastDay)) {
                    addTime(data);
                } else {
                    boolean sequenceStartsToday = dateMatches(firstDay, today);

                    // Current day is in sequence and the previous day was "full"
                    if (dateMatches(currentDay, nextDayInSequence)
                            && (currentDayTime() >= targetDailyTime || (this.currentDay == 0 && sequenceStartsToday))) {
                        // This advances the field, which the local variable currentDay shadows in
                        // this method.
                        this.currentDay++; // advance to keep track of the time
                                           // for this day

                        dayCounted = false;
                        updateLastDay(currentDay);
                        addTime(data);
                    } else {
                        result = false;
                    }
                }
            }

            return result;
        }

        private int currentDayTime() {
            return getTimeForDay(currentDay);
        }

        /**
         * 
         * @param dayInSequence
         *            - 0 for today, 1 for yesterday, etc.
         */
        int getTimeForDay(int dayInSequence) {
            return timesForEachDay.get(dayInSequence);
        }

        private void updateLastDay(DateTime day) {
            this.lastDay = day;
            this.nextDayInSequence = new DateTime(lastDay).minusDays(1);
        }

        private void updateCurrentDayTime(int time) {
            // A new day appends its total and a repeated day sums into it; this relies on
            // currentDay growing by at most one past the list's end.
            if (currentDay == timesForEachDay.size()) {
                timesForEachDay.add(time);
            } else {
                int timeForDay = timesForEachDay.get(currentDay);
                timeForDay = timeForDay + time;
                timesForEachDay.set(currentDay, timeForDay);
            }
        }

        private void addTime(SequenceData nextD) {
            updateCurrentDayTime(nextD.getActualTime());
            // dayCounted ensures a day adds to daysInSequence only once, even when several records
            // push it past the target.
            if (!dayCounted && currentDayTime() >= targetDailyTime) {
                daysInSequence++;
                dayCounted = true;
            }
        }

        static boolean dateMatches(DateTime day, DateTime other) {
            // Compares calendar year and day-of-year, each read in its own DateTime's zone,
            // ignoring the time of day.
            return day.getYear() == other.getYear() && day.getDayOfYear() == other.getDayOfYear();
        }

        public DateTime getFirstDay() {
            return firstDay;
        }
        
        public int getDaysInSequence() {
            return daysInSequence;
        }
    }
}
