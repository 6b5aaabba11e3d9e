/*
 * Logs elapsed milliseconds for named steps: start sets the reference time, and each lap logs the
 * time since start or the previous lap, then resets the reference. Nesting adds leading tabs to
 * indent inner timings; a lap before start measures from 0, since stop also resets the time to 0.
 */
package com.quadelio.meditation;

public class Stopwatch {

    long time = 0;
    private final String name;
    private final int nesting;

    private Stopwatch(String name, int nested) {
        this.name = name;
        nesting = nested;
    } 
    
    public static Stopwatch newInstance(String name) {
        return new Stopwatch(name);
    }
    
    public static Stopwatch newInstance(String name, int nested) {
        return new Stopwatch(name, nested);
    }
    
    private Stopwatch(String name) {
        this(name, 0);
    }

    public Stopwatch start() {
        time = System.currentTimeMillis();
        return this;
    }

    public Stopwatch lap(String msg) {
        long now = System.currentTimeMillis();
        Log.v("Stopwatch [" + name + "] " + withNesting()  + msg + " " + (now - time) + " ms");
        time = now;
        return this;
    }
    
    public Stopwatch stop() {
        time = 0;
        return this;
    }
    
    private String withNesting() {
        StringBuilder b = new StringBuilder();
        // One tab per nesting level, so level 0 gives an empty prefix.
        for(int i = 0; i < nesting; i++) {
            b.append("\t");
        }
        
        return b.toString();
    }
}
