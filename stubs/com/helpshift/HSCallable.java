// Stand-in for the Helpshift support SDK's callback type (served by no public registry).
package com.helpshift;

import java.util.HashMap;

public interface HSCallable {
    HashMap call();
}
