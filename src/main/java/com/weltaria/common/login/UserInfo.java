/*
 * A logged-in user's id and nickname, as returned on login.
 */
package com.weltaria.common.login;

public class UserInfo {
    public String userId;
    public String nickName;
}
