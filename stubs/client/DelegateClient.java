package client;

/**
 * Stand-in for the client class of the library that app/resources/SharedClientHolder comes from
 * (not identified, so not served). SharedClientHolder only makes one with no arguments.
 */
public class DelegateClient {
    public DelegateClient() {
    }
}
