/*
 * Times a meditation sitting with timestamps and a state enum. Each State constant carries its own
 * pause, resume and stop transitions, which mutate the owning MeditationState, and its own elapsed
 * and paused-time arithmetic, which reads from an immutable Snapshot. A Snapshot copies the fields
 * at a chosen "now", so a reading stays fixed after it is taken. Allowed transitions are RUNNING
 * to PAUSED, PAUSED to RUNNING, and either to FINISHED; other calls only log. A shared inactive
 * instance stands for "no sitting".
 */
package com.quadelio.meditation;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

public class MeditationState {

	/**
	 * Overrides only the no-argument snapshot(); it reports start, now and stop all equal to the
	 * current time, zero pause and FINISHED, so elapsed time is 0.
	 */
	private static final MeditationState INACTIVE_STATE = new MeditationState(){
		@Override public Snapshot snapshot() {
			long now = System.currentTimeMillis();
			return new Snapshot(now, now, 0, 0, now, State.FINISHED);
		}
	};
	
	public static MeditationState startMeditation() {
		return new MeditationState();
	}

	public static MeditationState inactiveMeditationState() {
		return INACTIVE_STATE;
	}

	/**
	 * pauseStartTimestamp is meaningful only while PAUSED, totalTimePaused sums closed pauses, and
	 * stoppedTimestamp stays 0 until stop().
	 */
	private long pauseStartTimestamp	= 0;
	private long totalTimePaused		= 0;
	private long stoppedTimestamp;
	private final long startTimestamp;
	private State state;

	
	private MeditationState() {
		this.startTimestamp = System.currentTimeMillis();
		state = State.RUNNING;
	}
	
	void pause() {
		state.pause(this);
	}

	void resume() {
		state.resume(this);
	}

	void stop() {
		state.stop(this);
	}

	Snapshot snapshot() {
		return snapshot(System.currentTimeMillis());
	}

	/**
	 * Uses the start time as "now", so a running sitting's starting snapshot reports zero elapsed
	 * time.
	 */
	Snapshot startingSnapshot() {
		return snapshot(startTimestamp);
	}

	Snapshot snapshot(long now) {
		return new Snapshot(now, startTimestamp, pauseStartTimestamp, totalTimePaused, stoppedTimestamp, state);
	}
	
	/**
	 * Serializable so it can be passed in intents or bundles; the enum field serializes by name.
	 */
	public static class Snapshot implements Serializable {

		private static final long serialVersionUID = -1402436682216484602L;
		private final long now;
		private final long startTime;
		private final long pauseStartTime;
		private final long timePausedToDate;
		private final long stoppedTimestamp;
		private final State state;

		private Snapshot(long now, long startTime, long pauseStartTime, long timePausedToDate, long stoppedTimestamp, State state) {
			this.now = now;
			this.startTime = startTime;
			this.pauseStartTime = pauseStartTime;
			this.timePausedToDate = timePausedToDate;
			this.stoppedTimestamp = stoppedTimestamp;
			this.state = state;
		}
		
		public long getElapsedTime(TimeUnit timeUnit) {
			return timeUnit.convert(state.getElapsedTime(this), TimeUnit.MILLISECONDS);
		}

		public long getPausedTime(TimeUnit timeUnit) {
			return timeUnit.convert(state.getTotalTimePaused(this), TimeUnit.MILLISECONDS);
		}

		public long getNow() {
			return now;
		}

		public long getStartTime() {
			return startTime;
		}
		
		public long getStoppedTime() {
			return stoppedTimestamp;
		}
		
		public boolean isRunning() {
			return state == State.RUNNING;
		}
		
		public boolean isPaused() {
			return state == State.PAUSED;
		}
		
		public boolean isFinished() {
			return state == State.FINISHED;
		}

		@Override
		public String toString() {
			return "Snapshot [now=" + now + ", startTime=" + startTime
					+ ", pauseStartTime=" + pauseStartTime
					+ ", timePausedToDate=" + timePausedToDate
					+ ", stoppedTimestamp=" + stoppedTimestamp + ", state="
					+ state + "]";
		}
		
	}
	
	private static enum State {
		RUNNING {
			@Override long getTotalTimePaused(Snapshot snapshot) {
				return snapshot.timePausedToDate;
			}


			@Override void pause(MeditationState meditationState) {
				meditationState.pauseStartTimestamp = System.currentTimeMillis();
				meditationState.state = State.PAUSED;
			}
			@Override void resume(MeditationState meditationState) {
				Log.v("resume() called but already running");
			}
			@Override void stop(MeditationState meditationState) {
				meditationState.stoppedTimestamp = System.currentTimeMillis();
				meditationState.state = State.FINISHED;
			}
		},
		PAUSED {
			@Override long getTotalTimePaused(Snapshot snapshot) {
				// Counts the pause still in progress. Example: start 0, an earlier 500 ms pause,
				// paused at 4000, now 5000 gives 1000 + 500 = 1500 paused and 5000 - 0 - 1500 =
				// 3500 elapsed.
				return snapshot.now - snapshot.pauseStartTime + snapshot.timePausedToDate;
			}
			@Override void pause(MeditationState meditationState) {
				Log.v("pause() called but already paused");
			}
			@Override void resume(MeditationState meditationState) {
				// Closes the current pause into the running total before returning to RUNNING.
				meditationState.totalTimePaused += System.currentTimeMillis() - meditationState.pauseStartTimestamp;
				meditationState.state = State.RUNNING;
			}
			@Override void stop(MeditationState meditationState) {
				meditationState.stoppedTimestamp = System.currentTimeMillis();
				// Closes an open pause at the stop time, so FINISHED can use the stored total
				// without any open pause.
				meditationState.totalTimePaused += meditationState.stoppedTimestamp - meditationState.pauseStartTimestamp;
				meditationState.state = State.FINISHED;
			}
		},
		FINISHED {
			@Override long getTotalTimePaused(Snapshot snapshot) {
				return snapshot.timePausedToDate;
			}

			// Measures to the stop time instead of now, so elapsed time stops growing once the
			// sitting ends. Example: start 0, stop 10000, 2000 paused gives 8000.
			@Override long getElapsedTime(Snapshot snapshot) {
				return snapshot.stoppedTimestamp - snapshot.startTime - getTotalTimePaused(snapshot);
			}

			@Override void pause(MeditationState meditationState) {
				Log.v("pause() called but already finished");
			}
			@Override void resume(MeditationState meditationState) {
				Log.v("resume() called but already finished");
			}
			@Override void stop(MeditationState meditationState) {
				Log.v("stop() called but already finished");
			}
		},
		;
		
		/**
		 * Shared by RUNNING and PAUSED: elapsed is wall time since start minus paused time.
		 */
		long getElapsedTime(Snapshot snapshot) {
			return snapshot.now - snapshot.startTime - getTotalTimePaused(snapshot);
		}
		abstract long getTotalTimePaused(Snapshot snapshot);
		abstract void pause(MeditationState meditationState);
		abstract void resume(MeditationState meditationState);
		abstract void stop(MeditationState meditationState);
	}

	
}
