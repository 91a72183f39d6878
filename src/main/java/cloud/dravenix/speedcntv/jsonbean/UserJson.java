package cloud.dravenix.speedcntv.jsonbean;

/**
 * Reply of the account server about a user. A non-empty exception marks a failure; otherwise
 * out holds the userid and the user.
 */
public class UserJson {

    private String exception;
    private OutBean out;

    public String getException() {
        return exception;
    }

    public OutBean getOut() {
        return out;
    }

    public static class OutBean {
        private String userid;
        private UserBean user;

        public String getUserid() {
            return userid;
        }

        public UserBean getUser() {
            return user;
        }

        public static class UserBean {
            private String username;
            private String nickname;
            private String memberid;

            public String getUsername() {
                return username;
            }

            public String getNickname() {
                return nickname;
            }

            public String getMemberid() {
                return memberid;
            }
        }
    }
}
