package kd.bos.logging;

/**
 * Stand-in of the Cosmic platform's LogFactory (not Kingdee code): hands out plain loggers that print to stderr.
 */
public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> cls) {
        return new StderrLog(cls.getName());
    }

    /** 打印到 stderr 的日志：级别、类名、消息，slf4j 风格的 {} 占位符。 */
    private static final class StderrLog implements Log {

        private final String name;

        StderrLog(String name) {
            this.name = name;
        }

        @Override
        public void info(String msg) {
            print("INFO", msg, null);
        }

        @Override
        public void info(String format, Object... args) {
            print("INFO", format(format, args), lastThrowable(args));
        }

        @Override
        public void info(String msg, Throwable t) {
            print("INFO", msg, t);
        }

        @Override
        public void error(String msg) {
            print("ERROR", msg, null);
        }

        @Override
        public void error(String format, Object... args) {
            print("ERROR", format(format, args), lastThrowable(args));
        }

        @Override
        public void error(String msg, Throwable t) {
            print("ERROR", msg, t);
        }

        private void print(String level, String msg, Throwable t) {
            StringBuilder sb = new StringBuilder();
            sb.append(level).append(' ').append(name).append(" - ").append(msg);
            if (t != null) {
                sb.append(" | ").append(t);
            }
            System.err.println(sb);
        }

        private static Throwable lastThrowable(Object[] args) {
            if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
                return (Throwable) args[args.length - 1];
            }
            return null;
        }

        private static String format(String format, Object[] args) {
            if (format == null || args == null || args.length == 0) {
                return String.valueOf(format);
            }
            StringBuilder sb = new StringBuilder();
            int argIndex = 0;
            int from = 0;
            int at;
            while ((at = format.indexOf("{}", from)) >= 0 && argIndex < args.length) {
                sb.append(format, from, at).append(args[argIndex++]);
                from = at + 2;
            }
            sb.append(format.substring(from));
            return sb.toString();
        }
    }
}
