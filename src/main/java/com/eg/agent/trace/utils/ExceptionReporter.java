package com.eg.agent.trace.utils;

import com.eg.btm.ExceptionConfig;
import com.eg.btm.MonitorContext;

public class ExceptionReporter {

    /**
     * Records an exception chain in the given context.
     *
     * @param   t        the Throwable that begins the exception chain
     * @param   context  the MonitorContext receiving the exception details
     */
    public static void reportChain (Throwable t, MonitorContext context) {
        // limit bounds the walk, so a cyclic or very deep cause chain still ends after limit
        // steps. eChain has at least four slots so eChain[1] to eChain[3] below can be read for
        // any limit; unused slots stay null.
        int d, last = 0, limit = ExceptionConfig.getMaxExceptionCauseDepth();
        // the Throwables of the cause chain, up to the configured depth
        Throwable[] eChain = new Throwable[Math.max(limit, 4)];

        for (d = 0; d < limit; d++) {
            eChain[d] = t;
            // last ends as the index of the deepest Throwable stored, between 0 and limit-1.
            last = d;
            t = t.getCause();
            if (t == null) break;
        }

        // record the first and last exception class names of the chain
        context.setFirstExceptionClass(eChain[0].getClass().getName());       // first in chain
        context.setLastExceptionClass(eChain[last].getClass().getName());     // last one found

        // Slot 2i holds frame i's class name and 2i+1 its message; frames never filled stay null.
        String[] topFrames = new String[12];            // 6 Frames total

        // collect the first three levels, then the last three of a longer chain
        fillFrame(eChain[0], topFrames, 0);
        // A null slot means the chain ended there, so the frames collected so far are reported.
        if (eChain[1] == null) {   // just in case only one
            context.setExceptionFrames(topFrames);
            return;
        }
        fillFrame(eChain[1], topFrames, 1);
        if (eChain[2] == null) {   // just in case only two
            context.setExceptionFrames(topFrames);
            return;
        }
        fillFrame(eChain[2], topFrames, 2);
        if (eChain[3] == null) {   // just in case only three
            context.setExceptionFrames(topFrames);
            return;
        }
        // Frames 3-5 take the last three levels but never a level below 3, so none repeats frames
        // 0-2. For example, last=9 gives levels 7, 8, 9; last=4 gives levels 3, 4 and leaves frame
        // 5 empty.
        if (last > 2)
            fillFrame(eChain[Math.max(3, last - 2)], topFrames, 3);
        if (last > 3)
            fillFrame(eChain[Math.max(4, last - 1)], topFrames, 4);
        if (last > 4)
            fillFrame(eChain[last], topFrames, 5);

        // hand the collected frames to the context
        context.setExceptionFrames(topFrames);
    }

    /**
     * Call to fill the i'th Frame in the array given a Throwable
     * which can be null (in which case just return).
     *
     * @param   t        the Throwable whose class name and message are stored
     * @param   frames   the String array receiving class name and message
     * @param   i        which frame number
     */
    private static void fillFrame (Throwable t, String[] frames, int i) {
        if (t != null) {
            String msg;
            // A null message is stored as "-".
            if ((msg = t.getMessage()) == null) msg = "-";
            String name = t.getClass().getName();
            // Frame i maps to slots 2i and 2i+1; for example, i=2 writes slots 4 and 5.
            i <<= 1;
            frames[i] = name;
            frames[++i] = msg;
        }
    }

    /**
     * Records the exception and its root cause in the given context.
     *
     * @param   t        the Throwable that begins the exception chain
     * @param   context  the MonitorContext receiving the exception details
     */
    public static void reportCause (Throwable t, MonitorContext context) {
        // Slots are first class, first message, root class, root message. When t is null they all
        // stay null and the first and last class are not set.
        String[] cause = new String[4];
        Throwable c = null;
        String m;

        if (t != null) {
            if ((m = t.getMessage()) == null) m = "-";
            cause[0] = t.getClass().getName();
            cause[1] = m;
            context.setFirstExceptionClass(cause[0]);
            // With no cause the root is t itself, so both pairs repeat the same exception.
            c = rootCause(t);
            if ((m = c.getMessage()) == null) m = "-";
            cause[2] = c.getClass().getName();
            cause[3] = m;
            context.setLastExceptionClass(cause[2]);
        }
        context.setExceptionFrames(cause);
    }

    /**
     * Returns the root cause of the exception chain.
     *
     * @param   t         the Throwable where we start looking
     *                    for the root cause
     *
     * @return            the "root" cause Throwable, or null on RootCauseException
     */
    public static Throwable rootCause (Throwable t) {
        try {
            int limit = ExceptionConfig.getMaxExceptionCauseDepth();
            Throwable c = t;

            // Stops after limit steps, so the result is the deepest cause reached, not always the
            // true root. With limit 3 and chain A->B->C->D->E it returns D; with limit 0 it
            // returns t.
            for (int i = 0; i < limit; i++) {
                t = t.getCause();
                if (t == null)
                    break;
                else
                    c = t;
            }
            return c;
        } catch (RootCauseException e) {
            return null;
        }
    }
}
