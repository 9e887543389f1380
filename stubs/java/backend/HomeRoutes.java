/*
 * Stand-in for the app's backend (NOT the real server): used only by the Robolectric tests,
 * which reach it over HTTP(S) on 127.0.0.1 through stubs/hosts.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

/**
 * Home screen routes: article catalogues and the articles of a catalogue, page by page.
 * Store keys: articleCatalogs ({catalogId, catalogName}), articles ({articleId, catalogId, title,
 * source, createdOn, pic3, pageUrl}; listed in store order, newest first).
 */
public final class HomeRoutes {
    private HomeRoutes() {
    }

    /** Page size when the app sends none (NewsListFragment sends pageSize=0). */
    static final int DEFAULT_PAGE_SIZE = 10;

    static void register(Map<String, Route> routes) {
        routes.put("getArticleCatalogs", HomeRoutes::getArticleCatalogs);
        routes.put("loadArticleList", HomeRoutes::loadArticleList);
    }

    /** Param fromAccountType. ACK with catalogs. */
    static Object getArticleCatalogs(Req req) {
        JsonArray catalogs = new JsonArray();
        for (JsonObject c : Backend.all("articleCatalogs")) {
            catalogs.add(c.deepCopy());
        }
        JsonObject r = Backend.ack();
        r.add("catalogs", catalogs);
        return r;
    }

    /**
     * Params catalogId, pageNumber (from 1), pageSize (0 or absent: 10). ACK with articles of that
     * page, pageNumber, pageSize, totalCount, totalPages.
     */
    static Object loadArticleList(Req req) {
        String catalogId = StartRoutes.trim(req.p("catalogId"));
        if (catalogId == null || "null".equals(catalogId)) {
            return Backend.fail("ERR_PARAM", "缺少参数 catalogId");
        }
        int pageNumber = Math.max(1, number(req.p("pageNumber"), 1));
        int pageSize = number(req.p("pageSize"), 0);
        if (pageSize <= 0) {
            pageSize = DEFAULT_PAGE_SIZE;
        }
        List<JsonObject> all = Backend.findAll("articles", "catalogId", catalogId);
        int totalCount = all.size();
        int totalPages = (totalCount + pageSize - 1) / pageSize;
        JsonArray articles = new JsonArray();
        for (int i = (pageNumber - 1) * pageSize; i < totalCount && i < pageNumber * pageSize; i++) {
            articles.add(all.get(i).deepCopy());
        }
        JsonObject r = Backend.ack();
        r.add("articles", articles);
        r.addProperty("pageNumber", pageNumber);
        r.addProperty("pageSize", pageSize);
        r.addProperty("totalCount", totalCount);
        r.addProperty("totalPages", totalPages);
        return r;
    }

    private static int number(String s, int otherwise) {
        try {
            return s == null ? otherwise : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }
}
