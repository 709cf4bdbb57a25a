package listener;

/**
 * One family of listener commands (connection, observations, reports, ...), each in its own
 * class. The Listener asks each registered family in turn; the first one that returns a reply
 * answers the request.
 *
 * To add a family: write a class implementing this interface, then add one line to
 * Listener.registerCommands(). Its state goes into State (a public field per area) and, if it
 * has seed data, a record type in State.apply and stubs/data/listener.txt.
 *
 * The Listener calls handle while holding the State's monitor, so a handler reads and changes
 * s.getState() freely. Before a successful START the Listener itself refuses every verb other
 * than HANDSHAKE and START, so handlers may assume a logged-on user.
 */
public interface Commands {

    /**
     * @param s    the connection: logged-on user, connected STC, the request's kind and code page
     * @param verb the first blank-delimited word of the request text, upper case
     * @param args the rest of the text, trimmed ("" when none)
     * @return the reply, or null when the verb is not one of this family's
     */
    Reply handle(ClientSession s, String verb, String args);
}
