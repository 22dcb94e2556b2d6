/* Stand-in for the host platform (kd.bos): loggers that write to standard error. */
package kd.bos.logging;

public class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> owner) {
        return new Log() {
            @Override
            public void info(String message, Object... args) {
                write("INFO", message, args);
            }

            @Override
            public void warn(String message, Object... args) {
                write("WARN", message, args);
            }

            @Override
            public void debug(String message, Object... args) {
                write("DEBUG", message, args);
            }

            @Override
            public void error(String message, Object... args) {
                write("ERROR", message, args);
            }

            // This stub prints every level, DEBUG included, straight to standard error, while the
            // platform's loggers go through its logging system and its level settings.
            private void write(String level, String message, Object... args) {
                StringBuilder sb = new StringBuilder(level).append(' ').append(owner.getSimpleName()).append(": ");
                String rest = String.valueOf(message);
                int used = 0;
                int at;
                while ((at = rest.indexOf("{}")) >= 0 && used < args.length) {
                    sb.append(rest, 0, at).append(args[used++]);
                    rest = rest.substring(at + 2);
                }
                sb.append(rest);
                if (args.length > used && args[args.length - 1] instanceof Throwable) {
                    sb.append(" - ").append(args[args.length - 1]);
                }
                System.err.println(sb);
            }
        };
    }
}
