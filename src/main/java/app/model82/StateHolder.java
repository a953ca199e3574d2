/*
 * Base class holding a count and an enabled flag, plus Mode constants for off and on.
 */
package app.model82;

/**
 * 存储状态和数量的基类
 *
 */
public class StateHolder {

    public int count;

    public boolean enabled;

    public int getCount() {
        return count;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setCount(int count) {
        this.count = count;
    }

    // 模式取值：关闭和开启
    public class Mode {
        /**
         * Compile-time constants, so StateHolder.Mode.MODE_ON can be read without an instance even
         * though Mode is an inner class.
         */
        public static final int MODE_OFF = 0;
        public static final int MODE_ON = 1;
    }
}
