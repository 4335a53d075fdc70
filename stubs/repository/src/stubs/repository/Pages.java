/*
 * Stand-in for the repository server (the XooNIps site of the Dynamic Brain Platform), written for
 * tests and local runs: the search pages (itemselect.php) and the item pages (detail.php).
 */
package stubs.repository;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubs.repository.Repository.Item;
import stubs.repository.Repository.StoredFile;

/**
 * HTML of the search and item pages, laid out the way the client reads them (PROTOCOL.md,
 * section 2).
 * <p>
 * Each result is a row of the results table whose only cell holds a small table of the item; the
 * item's link sits in a cell of that small table. So, once a parser has added the
 * <code>tbody</code>s, the link's fifth parent (td, tr, tbody, table, td) is the cell standing for
 * the row.
 */
class Pages {
    private static final String ITEMSELECT = "itemselect.php";
    private final Repository repository;

    Pages(Repository repository) {
        this.repository = repository;
    }

    /**
     * The page of <code>itemselect.php</code> for the request's parameters (op itemtypesearch,
     * quicksearch or advancedsearch; item_per_page; page, 1-based).
     *
     * @param host
     *            the Host header, for the absolute links to the item pages
     */
    String itemselect(Map<String, String> q, String host) {
        String op = q.getOrDefault("op", "itemtypesearch");
        int perPage = Math.max(1, Repository.number(q.get("item_per_page"), 20));
        int page = Math.max(1, Repository.number(q.get("page"), 1));

        List<Item> hits = new ArrayList<Item>();
        for (Item item : repository.items.values()) {
            if (item.itemType == repository.modelType.id && matches(op, q, item)) {
                hits.add(item);
            }
        }
        hits.sort(Repository.order("item_id"));
        int pages = Math.max(1, (hits.size() + perPage - 1) / perPage);
        int from = (page - 1) * perPage;
        List<Item> shown = hits.subList(Math.min(from, hits.size()), Math.min(from + perPage, hits.size()));

        String results = resultsTable(shown, q, host);
        String paging = pagingTable(q, page, pages);
        String summary = hits.size() + " item(s) found. Page " + page + " of " + pages + ".";

        StringBuilder b = new StringBuilder();
        b.append("<html>\n<head>\n<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">\n")
                .append("<title>XooNIps - Item search</title>\n</head>\n<body>\n");
        if (op.equals("quicksearch")) {
            // Tables 1 to 4 of the block are headers; the results sit in div.shade; the fifth
            // table is the paging.
            b.append("<div id=\"xoonips_itemselect\">\n")
                    .append("<table class=\"outer\"><tr><th>Quick search</th></tr></table>\n")
                    .append("<table class=\"outer\"><tr><td>Keyword: ").append(esc(q.getOrDefault("keyword", "")))
                    .append("</td></tr></table>\n")
                    .append("<table class=\"outer\"><tr><td>Item type: ").append(esc(repository.modelType.title))
                    .append("</td></tr></table>\n")
                    .append("<table class=\"outer\"><tr><td>").append(summary).append("</td></tr></table>\n")
                    .append("<div class=\"shade\">\n").append(results).append("</div>\n")
                    .append(paging)
                    .append("</div>\n");
        } else {
            // The form's first table is a header, the second (cellspacing 5) the results, the
            // third the paging.
            b.append("<form id=\"xoonips_item_list_header\" action=\"").append(ITEMSELECT)
                    .append("\" method=\"get\">\n")
                    .append("<table class=\"outer\"><tr><th>").append(esc(repository.modelType.title))
                    .append(": ").append(summary).append("</th></tr></table>\n")
                    .append(results)
                    .append(paging)
                    .append("</form>\n");
        }
        b.append("</body>\n</html>\n");
        return b.toString();
    }

    /**
     * Whether an item is a hit of the search: every model item for itemtypesearch; for
     * quicksearch every word of the keyword occurs in one of title, model ID, creator,
     * description, paper title, paper authors; for advancedsearch the item matches any of the
     * fields named (each with its own keyword).
     */
    private boolean matches(String op, Map<String, String> q, Item item) {
        if (op.equals("quicksearch")) {
            String text = item.title() + "\n" + item.extId + "\n" + item.detail(Repository.CREATOR) + "\n"
                    + item.detail(Repository.DESCRIPTION) + "\n" + item.detail(Repository.PAPER_TITLE) + "\n"
                    + item.detail(Repository.PAPER_AUTHOR);
            List<String> words = Repository.words(q.getOrDefault("keyword", ""));
            return !words.isEmpty() && Repository.containsAll(text, words);
        }
        if (op.equals("advancedsearch")) {
            boolean model = "on".equals(q.get("xnpmodel"));
            boolean paper = "on".equals(q.get("xnppaper"));
            return (model && fieldMatches(q.get("xnpmodel_creator"), item.detail(Repository.CREATOR)))
                    || (model && fieldMatches(q.get("xnpmodel_description"), item.detail(Repository.DESCRIPTION)))
                    || (model && fieldMatches(q.get("xnpmodel_doi"), item.extId))
                    || (model && fieldMatches(q.get("xnpmodel_title"), item.title()))
                    || (paper && fieldMatches(q.get("xnppaper_title"), item.detail(Repository.PAPER_TITLE)))
                    || (paper && fieldMatches(q.get("xnppaper_author"), item.detail(Repository.PAPER_AUTHOR)));
        }
        return true;
    }

    private static boolean fieldMatches(String keyword, String value) {
        if (keyword == null) {
            return false;
        }
        List<String> words = Repository.words(keyword);
        return !words.isEmpty() && Repository.containsAll(value, words);
    }

    /**
     * The results table: one row per item, or, with no item, a row with the hidden input
     * url_for_get.
     */
    private String resultsTable(List<Item> shown, Map<String, String> q, String host) {
        StringBuilder b = new StringBuilder("<table class=\"outer\" cellspacing=\"5\" width=\"100%\">\n");
        if (shown.isEmpty()) {
            b.append("<tr><td>No item found.<input type=\"hidden\" name=\"url_for_get\" value=\"")
                    .append(esc(ITEMSELECT + "?" + query(q, null))).append("\"></td></tr>\n");
        }
        for (Item item : shown) {
            StoredFile file = repository.filesOf(item).isEmpty() ? null : repository.filesOf(item).get(0);
            b.append("<tr><td>\n<table class=\"item\" width=\"100%\">\n")
                    .append("<tr><td><a href=\"http://").append(esc(host))
                    .append("/modules/xoonips/detail.php?item_id=").append(item.id).append("\">")
                    .append(esc(item.title())).append("</a></td></tr>\n")
                    .append("<tr><td>Model ID: ").append(esc(item.extId))
                    .append(" / Creator: ").append(esc(item.detail(Repository.CREATOR)))
                    .append(" / File: ").append(file == null ? "" : esc(file.originalName)).append("</td></tr>\n")
                    .append("<tr><td>").append(esc(item.detail(Repository.DESCRIPTION))).append("</td></tr>\n")
                    .append("<tr><td>Paper: ").append(esc(item.detail(Repository.PAPER_TITLE)))
                    .append(" (").append(esc(item.detail(Repository.PAPER_AUTHOR))).append(")</td></tr>\n")
                    .append("</table>\n</td></tr>\n");
        }
        return b.append("</table>\n").toString();
    }

    /**
     * The paging table: PREV, the page numbers (the current one without a link), NEXT.
     */
    private String pagingTable(Map<String, String> q, int page, int pages) {
        StringBuilder b = new StringBuilder("<table class=\"pagenavi\"><tr><td>\n");
        if (page > 1) {
            b.append(pageLink(q, page - 1, "PREV")).append(' ');
        }
        for (int i = 1; i <= pages; i++) {
            b.append(i == page ? "<b>" + i + "</b>" : pageLink(q, i, String.valueOf(i))).append(' ');
        }
        if (page < pages) {
            b.append(pageLink(q, page + 1, "NEXT"));
        }
        return b.append("\n</td></tr></table>\n").toString();
    }

    private static String pageLink(Map<String, String> q, int page, String text) {
        return "<a href=\"" + esc(ITEMSELECT + "?" + query(q, String.valueOf(page))) + "\">" + text + "</a>";
    }

    /**
     * The request's parameters again as a query string, with page replaced when given.
     */
    private static String query(Map<String, String> q, String page) {
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, String> e : q.entrySet()) {
            if (page != null && e.getKey().equals("page")) {
                continue;
            }
            b.append(b.length() == 0 ? "" : "&").append(encode(e.getKey())).append('=').append(encode(e.getValue()));
        }
        if (page != null) {
            b.append(b.length() == 0 ? "" : "&").append("page=").append(page);
        }
        return b.toString();
    }

    /**
     * The item page of <code>detail.php</code> (by item_id, or by ext_id as <code>id</code>);
     * null when there is no such item.
     */
    String detail(Map<String, String> q) {
        Item item = null;
        if (q.containsKey("item_id")) {
            item = repository.findItem(q.get("item_id"), "item_id");
        } else if (q.containsKey("id")) {
            item = repository.findItem(q.get("id"), "ext_id");
        }
        if (item == null) {
            return null;
        }
        StringBuilder b = new StringBuilder();
        b.append("<html>\n<head>\n<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">\n")
                .append("<title>").append(esc(item.title())).append(" - XooNIps</title>\n</head>\n<body>\n")
                .append("<h1>").append(esc(item.title())).append("</h1>\n<table border=\"1\">\n");
        row(b, "Item ID", String.valueOf(item.id));
        row(b, "Model ID", item.extId);
        row(b, "Creator", item.detail(Repository.CREATOR));
        row(b, "Description", item.detail(Repository.DESCRIPTION));
        row(b, "Paper title", item.detail(Repository.PAPER_TITLE));
        row(b, "Paper authors", item.detail(Repository.PAPER_AUTHOR));
        row(b, "Contributor", item.owner);
        for (StoredFile f : repository.filesOf(item)) {
            row(b, "Model file", f.originalName + " (" + f.contents.length + " bytes, " + f.mimetype + ")");
        }
        return b.append("</table>\n</body>\n</html>\n").toString();
    }

    static String notFound(String what) {
        return "<html>\n<head><title>404 Not Found</title></head>\n<body>\n<h1>404 Not Found</h1>\n<p>"
                + esc(what) + "</p>\n</body>\n</html>\n";
    }

    private static void row(StringBuilder b, String name, String value) {
        b.append("<tr><th>").append(esc(name)).append("</th><td>").append(esc(value)).append("</td></tr>\n");
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
