/*
 * Holds the parsed reply of the startup QR code request. AtvInterface.getQRCode fills it with
 * ParseJsonUtil.jsonToClass and treats a non-empty exception as failure. Otherwise it reads
 * out.url and out.startupid.
 */
package cloud.dravenix.speedcntv.jsonbean;

public class Qrcode {

    /**
     * exception : string
     * out : {"url":"string","startupid":"string"}
     * ret : true
     * tid : 0
     */

    private String exception;
    private OutBean out;
    private boolean ret;
    private int tid;

    public String getException() {
        return exception;
    }

    public void setException(String exception) {
        this.exception = exception;
    }

    public OutBean getOut() {
        return out;
    }

    public void setOut(OutBean out) {
        this.out = out;
    }

    public boolean isRet() {
        return ret;
    }

    public void setRet(boolean ret) {
        this.ret = ret;
    }

    public int getTid() {
        return tid;
    }

    public void setTid(int tid) {
        this.tid = tid;
    }

    /**
     * The reply's out object. url is cached as "loginurl" for showing the code. startupid is
     * cached so that qrcodeStartup can later ask the server about that same code.
     */
    public static class OutBean {
        /**
         * url : string
         * startupid : string
         */

        private String url;
        private String startupid;

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getStartupid() {
            return startupid;
        }

        public void setStartupid(String startupid) {
            this.startupid = startupid;
        }
    }
}
