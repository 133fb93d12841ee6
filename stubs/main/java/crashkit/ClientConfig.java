/*
 * Stand-in for the crash-report kit's configuration, which is not rebuilt here.
 */
package crashkit;

public class ClientConfig {
    final boolean flag;

    ClientConfig(boolean flag) {
        this.flag = flag;
    }

    public static class Builder {
        private boolean flag;

        public Builder setFlag(boolean flag) {
            this.flag = flag;
            return this;
        }

        public ClientConfig build() {
            return new ClientConfig(flag);
        }
    }
}
