/*
 * Stand-in for the crash-report kit's options, which is not rebuilt here.
 */
package crashkit;

public class ClientOptions {
    final ClientConfig config;

    ClientOptions(ClientConfig config) {
        this.config = config;
    }

    public static class Builder {
        private ClientConfig config;

        public Builder setConfig(ClientConfig config) {
            this.config = config;
            return this;
        }

        public ClientOptions build() {
            return new ClientOptions(config);
        }
    }
}
