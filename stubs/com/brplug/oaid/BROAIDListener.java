// Stand-in for the OAID device-id service's callback, which these machines lack.
package com.brplug.oaid;

public interface BROAIDListener {

    void onOAIDResult(String reason, String oaid);
}
