// Stand-in for the web panel backend (the web panel API the app calls): renders a user's
// subscription from the data file's servers as Clash / Clash-Meta YAML, a Surge ini, or base64 URI lines.
package backend;

import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

final class Subscription {
    private Subscription() {}

    /** The user's uuid is the ss password and the vmess id on every server. */
    static String render(String flag, List<JsonObject> servers, String uuid) {
        if (flag.startsWith("clashmeta") || flag.startsWith("meta")) return clash(servers, uuid, true);
        if (flag.startsWith("clash")) return clash(servers, uuid, false);
        if (flag.startsWith("surge")) return surge(servers, uuid);
        List<String> lines = new ArrayList<>();
        for (JsonObject s : servers) lines.add(uri(s, uuid));
        return b64(String.join("\n", lines));
    }

    private static String q(String s) { return PanelServer.GSON.toJson(s); } // a valid YAML double-quoted scalar
    private static String str(JsonObject s, String k) { return s.has(k) && !s.get(k).isJsonNull() ? s.get(k).getAsString() : ""; }
    private static boolean tls(JsonObject s) { return s.has("tls") && s.get("tls").getAsInt() == 1; }
    private static String b64(String s) { return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8)); }

    private static String clash(List<JsonObject> servers, String uuid, boolean meta) {
        StringBuilder y = new StringBuilder("mixed-port: 7890\nallow-lan: false\nmode: rule\nlog-level: info\n");
        if (meta) y.append("tcp-concurrent: true\nunified-delay: true\n");
        y.append(servers.isEmpty() ? "proxies: []\n" : "proxies:\n");
        List<String> names = new ArrayList<>();
        for (JsonObject s : servers) {
            String name = q(str(s, "name"));
            names.add(name);
            y.append("  - {name: ").append(name).append(", server: ").append(q(str(s, "host")))
             .append(", port: ").append(s.get("port").getAsInt());
            if (str(s, "type").equals("vmess")) {
                y.append(", type: vmess, uuid: ").append(q(uuid)).append(", alterId: ").append(s.has("alter_id") ? s.get("alter_id").getAsInt() : 0)
                 .append(", cipher: auto, tls: ").append(tls(s));
                if (str(s, "network").equals("ws"))
                    y.append(", network: ws, ws-opts: {path: ").append(q(str(s, "path"))).append("}");
            } else {
                y.append(", type: ss, cipher: ").append(str(s, "cipher")).append(", password: ").append(q(uuid)).append(", udp: true");
            }
            y.append("}\n");
        }
        y.append("proxy-groups:\n  - {name: \"节点选择\", type: select, proxies: [")
         .append(names.isEmpty() ? "DIRECT" : String.join(", ", names)).append("]}\n");
        y.append("rules:\n  - MATCH,节点选择\n");
        return y.toString();
    }

    private static String surge(List<JsonObject> servers, String uuid) {
        StringBuilder s = new StringBuilder("[General]\nloglevel = notify\n\n[Proxy]\n");
        List<String> names = new ArrayList<>();
        for (JsonObject x : servers) {
            String name = str(x, "name").replace(",", " ").replace("=", " ");
            names.add(name);
            s.append(name).append(" = ").append(str(x, "type").equals("vmess") ? "vmess" : "ss").append(", ")
             .append(str(x, "host")).append(", ").append(x.get("port").getAsInt());
            if (str(x, "type").equals("vmess")) {
                s.append(", username=").append(uuid).append(", tls=").append(tls(x));
                if (str(x, "network").equals("ws")) s.append(", ws=true, ws-path=").append(str(x, "path"));
            } else {
                s.append(", encrypt-method=").append(str(x, "cipher")).append(", password=").append(uuid).append(", udp-relay=true");
            }
            s.append('\n');
        }
        s.append("\n[Proxy Group]\n节点选择 = select, ").append(names.isEmpty() ? "DIRECT" : String.join(", ", names)).append('\n');
        s.append("\n[Rule]\nFINAL,节点选择\n");
        return s.toString();
    }

    private static String uri(JsonObject s, String uuid) {
        String name = URLEncoder.encode(str(s, "name"), StandardCharsets.UTF_8).replace("+", "%20");
        if (str(s, "type").equals("vmess")) {
            JsonObject v = new JsonObject();
            v.addProperty("v", "2"); v.addProperty("ps", str(s, "name")); v.addProperty("add", str(s, "host"));
            v.addProperty("port", String.valueOf(s.get("port").getAsInt())); v.addProperty("id", uuid);
            v.addProperty("aid", String.valueOf(s.has("alter_id") ? s.get("alter_id").getAsInt() : 0));
            v.addProperty("net", s.has("network") ? str(s, "network") : "tcp"); v.addProperty("type", "none");
            v.addProperty("host", ""); v.addProperty("path", str(s, "path")); v.addProperty("tls", tls(s) ? "tls" : "");
            return "vmess://" + b64(PanelServer.GSON.toJson(v));
        }
        String userInfo = Base64.getUrlEncoder().withoutPadding()
                .encodeToString((str(s, "cipher") + ":" + uuid).getBytes(StandardCharsets.UTF_8));
        return "ss://" + userInfo + "@" + str(s, "host") + ":" + s.get("port").getAsInt() + "#" + name;
    }
}
