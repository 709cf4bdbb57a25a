package listener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Observation reports: GETOBSREPTOKNS, CLOSEOBSREPORTS. Tokens are kept in State.reportTokens per
 * user, as data/TokensList and data/reports/ObservationReports read and close them.
 */
public class ReportsCommands implements Commands {

    /** GETOBSREPTOKNS: token 8 at 0, STC 4 at 8, reqno 4 at 0xC, seqno int at 0x10. */
    static final int TOKEN_RECORD_LENGTH = 24;
    static final int TOKENS_DESCRIPTOR = 16;

    @Override
    public Reply handle(ClientSession s, String verb, String args) {
        switch (verb) {
            case "GETOBSREPTOKNS":
                return tokens(s);
            case "CLOSEOBSREPORTS":
                return close(s, args);
            default:
                return null;
        }
    }

    /** The logged-on user's tokens, oldest first. */
    private Reply tokens(ClientSession s) {
        List<byte[]> records = new ArrayList<>();
        for (State.ReportToken t : s.getState().reportTokens) {
            if (t.user.equals(s.user)) {
                records.add(new Reply.Fields(TOKEN_RECORD_LENGTH)
                        .text(0, 8, t.token)
                        .text(8, 4, t.stc)
                        .text(0xC, 4, t.reqno)
                        .putInt(0x10, t.seqno)
                        .bytes());
            }
        }
        return Reply.list(TOKENS_DESCRIPTOR, TOKEN_RECORD_LENGTH, records);
    }

    /** CLOSEOBSREPORTS <token>: drops the user's token; header-only reply. */
    private Reply close(ClientSession s, String args) {
        for (Iterator<State.ReportToken> it = s.getState().reportTokens.iterator(); it.hasNext();) {
            State.ReportToken t = it.next();
            if (t.user.equals(s.user) && t.token.equals(args)) {
                it.remove();
                return Reply.ok();
            }
        }
        return Reply.error(Reply.RC_REFUSED, "LSN0601E CLOSEOBSREPORTS: token " + args + " not held");
    }
}
