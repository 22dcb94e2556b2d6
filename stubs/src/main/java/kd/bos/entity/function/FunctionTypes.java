/* Stand-in for the host platform (kd.bos): sets of library functions; the common set holds TODAY(), today's date at midnight. */
package kd.bos.entity.function;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class FunctionTypes {

    private final List<BOSUDFunction> functions;

    private FunctionTypes(BOSUDFunction... functions) {
        this.functions = Arrays.asList(functions);
    }

    public static FunctionTypes getCommonFuncs() {
        // In this stub the common set holds only TODAY, while the platform's common function set
        // offers many functions, so a formula here can call no other library function.
        return new FunctionTypes(new Today());
    }

    List<BOSUDFunction> getFunctions() {
        return functions;
    }

    private static class Today extends BOSUDFunction {

        @Override
        public BOSUDFunction getInstance(Object context) {
            return new Today();
        }

        @Override
        public String getName() {
            return "TODAY";
        }

        @Override
        public Object call(Object... params) {
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            return calendar.getTime();
        }
    }
}
