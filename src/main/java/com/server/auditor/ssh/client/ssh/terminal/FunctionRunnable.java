package com.server.auditor.ssh.client.ssh.terminal;

import kotlin.jvm.functions.Function0;

/**
 *  Adapter class for connecting java lang Runnable to kotlin lamda expressions
 */
final class FunctionRunnable implements Runnable {

        /**
         * Untyped Function0; any value that invoke returns is discarded.
         */
        private final Function0 function;

        FunctionRunnable(Function0 function){
            super();
            this.function = function;
        }

        public final void run() {
            this.function.invoke();
        }
}
