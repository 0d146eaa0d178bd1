package com.jalrilor.terminal;

import com.jediterm.terminal.Terminal;
import com.jediterm.terminal.model.TerminalTextBuffer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

/**
 * Honours "ESC[3J" (erase the saved lines): the emulator call is intercepted and the
 * history buffer is cleared instead. Every other call goes to the wrapped terminal.
 */
final class ScrollbackEraser {

    /** The xterm display-erase parameter for "clear the saved lines". */
    static final int ERASE_SAVED_LINES = 3;

    private ScrollbackEraser() {}

    /**
     * @param onCleared invoked after the history is discarded, so the viewport can be
     *     re-anchored to the (now empty) history
     */
    static Terminal wrap(Terminal target, TerminalTextBuffer buffer, Runnable onCleared) {
        // A dynamic proxy routes every Terminal method through this handler without listing them
        // one by one.
        return (Terminal) Proxy.newProxyInstance(
                Terminal.class.getClassLoader(), new Class[] {Terminal.class},
                (proxy, method, args) -> {
                    // Only eraseInDisplay with parameter 3 is intercepted; other erase modes pass
                    // through, and args is null for methods without parameters.
                    if (args != null && args.length == 1
                            && "eraseInDisplay".equals(method.getName())
                            && Integer.valueOf(ERASE_SAVED_LINES).equals(args[0])) {
                        clearScrollback(buffer);
                        onCleared.run();
                        // The wrapped terminal never sees this call.
                        return null;
                    }
                    try {
                        return method.invoke(target, args);
                    } catch (InvocationTargetException e) {
                        // Without unwrapping, callers would get the reflection wrapper instead of
                        // the emulator's original exception.
                        throw e.getCause(); // preserve the emulator's own exceptions
                    }
                });
    }

    private static void clearScrollback(TerminalTextBuffer buffer) {
        // Taken under the buffer lock, the same lock held when the scroll model is reset
        // afterwards.
        buffer.lock();
        try {
            buffer.getHistoryBuffer().clearAll();
        } finally {
            buffer.unlock();
        }
    }
}
