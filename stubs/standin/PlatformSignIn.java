// Stand-in for the third-party sign-in SDKs (one per login platform), which these machines lack: signing in to a
// platform answers at once with an openId made from the platform code.
package standin;

public class PlatformSignIn {

    public static String signIn(String platform) {
        return "openid_" + platform;
    }
}
