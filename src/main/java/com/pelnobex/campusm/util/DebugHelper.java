/*
 * Writes the current thread's call stack to the warning log under the tag USERTRACE, with header
 * and footer lines, without throwing an exception.
 */
package com.pelnobex.campusm.util;

import com.pelnobex.campusm.Dbg;

import java.util.Map;

public class DebugHelper {

    public static void printStackTrace() {
        Map<Thread,StackTraceElement[]> stack;

        stack = Thread.getAllStackTraces();

        Dbg.w("USERTRACE","Userland Initiated Stack Trace, this is not an Exception.");
        Dbg.w("USERTRACE","Thread: " + Thread.currentThread().getName() + ", System time: " + System.currentTimeMillis());

        // The map from Thread.getAllStackTraces is keyed by thread, so this entry is the current
        // thread's own frames, and each one is logged as class, method and line.
        for (StackTraceElement trace:stack.get(Thread.currentThread())) {
            Dbg.w("USERTRACE",trace.getClassName() + "." + trace.getMethodName() + " (" + trace.getLineNumber() + ")");
        }

        Dbg.w("USERTRACE","Trace ends.");
    }

}
