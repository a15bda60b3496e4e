// Stand-in for the event logger's switch interface (isEnabled), set by CCApplication.
package com.logging.core;

public interface LogSwitch {
    boolean isEnabled();
}
