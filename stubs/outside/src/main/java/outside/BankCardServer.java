// Replacement of the bank's business-card service for tests and runs: the transaction query and the card-info query, page by page.
package outside;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

/**
 * The transaction query (yrpg.fi.em.BusiTranDataQuery.url) and the card-info query (yrpg.fi.em.BusiCardInfoQuery.url):
 * {"paraMap": {clientId, clientSecret, corNum, currPage[, postDate]}} answered with {success, sumPage, object}
 * for a registered client of that corporate space.
 */
public final class BankCardServer extends LocalServer {

    /** Registered clients by corNum: {clientId, clientSecret}. */
    public final Map<String, JSONObject> clients = new HashMap<>();
    /** Transactions by corNum (a transaction's posDate is the postDate it is queried by). */
    public final Map<String, List<JSONObject>> transactions = new HashMap<>();
    /** Cards by corNum. */
    public final Map<String, List<JSONObject>> cards = new HashMap<>();
    public int pageSize = 10;

    private BankCardServer() {
        set("yrpg.fi.em.BusiTranDataQuery.url", baseUrl() + "/busi/transactions");
        set("yrpg.fi.em.BusiCardInfoQuery.url", baseUrl() + "/busi/cards");
    }

    public static BankCardServer start() {
        return new BankCardServer();
    }

    public void addClient(String corNum, String clientId, String clientSecret) {
        clients.put(corNum, json("clientId", clientId, "clientSecret", clientSecret));
    }

    @Override
    protected Reply handle(Request r) {
        JSONObject para = r.json().getJSONObject("paraMap");
        String corNum = para.getString("corNum");
        JSONObject client = clients.get(corNum);
        if (client == null || !client.getString("clientId").equals(para.getString("clientId"))
                || !client.getString("clientSecret").equals(para.getString("clientSecret"))) {
            return Reply.ok(json("success", false, "message", "客户端认证失败"));
        }
        List<JSONObject> all = new ArrayList<>();
        if (r.path.equals("/busi/transactions")) {
            for (JSONObject t : transactions.getOrDefault(corNum, new ArrayList<>())) {
                if (para.getString("postDate").equals(t.getString("posDate"))) {
                    all.add(t);
                }
            }
        } else if (r.path.equals("/busi/cards")) {
            all.addAll(cards.getOrDefault(corNum, new ArrayList<>()));
        } else {
            return null;
        }
        int page = para.getIntValue("currPage");
        int sumPage = (all.size() + pageSize - 1) / pageSize;
        List<JSONObject> object = page < 1 || page > sumPage ? new ArrayList<>()
                : all.subList((page - 1) * pageSize, Math.min(page * pageSize, all.size()));
        return Reply.ok(json("success", true, "sumPage", sumPage, "currPage", page, "object", object));
    }
}
