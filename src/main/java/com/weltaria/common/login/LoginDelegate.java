/*
 * Hears whether a user login succeeded, with the user's details.
 */
package com.weltaria.common.login;

public interface LoginDelegate {
    void onLoginSuccess(UserInfo userInfo);

    void onLoginFailed(int errCode, String errStr);
}
