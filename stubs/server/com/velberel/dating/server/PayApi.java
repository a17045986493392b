package com.velberel.dating.server;

import static com.velberel.dating.server.AccountApi.check;

import com.google.gson.JsonObject;
import com.velberel.dating.model.PurchaseInfo;
import com.velberel.dating.model.PurchaseInfoList;
import com.velberel.dating.model.VIPInfo;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;

/** Replacement backend, VIP and points products and purchase verification. */
class PayApi {

    /** Play product ids: VIP subscriptions (months) and points packs (points), in the app's order. */
    static final String[] VIPS = {"vip_1_month", "vip_3_months", "vip_6_months"};
    static final int[] MONTHS = {1, 3, 6};
    static final String[] POINTS = {"points_100", "points_500", "points_1000"};
    static final int[] AMOUNTS = {100, 500, 1000};

    PayApi(StubServer server) {
        Store store = server.store;
        server.route("GET v1/vip/products", r -> {
            r.me();
            PurchaseInfoList l = new PurchaseInfoList();
            l.vips = new ArrayList<>();
            l.products = new ArrayList<>();
            String[] save = {"", "20%", "50%"};
            for (int i = 0; i < VIPS.length; i++) {
                l.vips.add(product(i, VIPS[i], save[i], MONTHS[i] + (MONTHS[i] == 1 ? " Month" : " Months")));
            }
            return l;
        });
        server.route("GET v1/vip/points_products", r -> {
            r.me();
            PurchaseInfoList l = new PurchaseInfoList();
            l.vips = new ArrayList<>();
            l.products = new ArrayList<>();
            for (int i = 0; i < POINTS.length; i++) {
                l.products.add(product(i, POINTS[i], "", AMOUNTS[i] + " points"));
            }
            return l;
        });
        server.route("GET v1/vip/info", r -> {
            Store.User u = r.me();
            check(Store.isVip(u), 404, "You are not a VIP member");
            VIPInfo v = new VIPInfo();
            // the app takes the period as seconds in UTC+8 and removes the 8 hours
            v.start_time = u.vipStart + 8 * 60 * 60;
            v.end_time = u.vipExpire + 8 * 60 * 60;
            v.expire = u.vipExpire;
            v.time = Store.now();
            v.price = "";
            v.type = "vip";
            v.title = "VIP";
            v.desc = u.vipDesc;
            v.email = u.email;
            v.nickname = u.nickname;
            v.transaction_id = u.vipOrder;
            return v;
        });
        server.route("GET v1/app/google_in_app_phurcase", r -> {
            Store.User u = r.me();
            JsonObject p;
            try {
                p = StubServer.GSON.fromJson(r.str("purchase_data"), JsonObject.class);
            } catch (RuntimeException e) {
                p = null;
            }
            check(p != null && p.has("purchaseToken"), 400, "Invalid purchase");
            String product = p.has("productId") ? p.get("productId").getAsString()
                    : p.has("productIds") && p.getAsJsonArray("productIds").size() > 0
                    ? p.getAsJsonArray("productIds").get(0).getAsString() : "";
            String token = p.get("purchaseToken").getAsString();
            String order = p.has("orderId") ? p.get("orderId").getAsString() : token;
            int vip = index(VIPS, product), points = index(POINTS, product);
            check(vip >= 0 || points >= 0, 404, "This product is not sold");
            check(!p.has("purchaseState") || p.get("purchaseState").getAsInt() != 4, 400, "The payment is still pending");
            Integer owner = store.purchases.get(token);
            if (owner != null) {
                // the app sends an unconsumed purchase again: granted already
                check(owner == u.id, 409, "This purchase was already used");
                return null;
            }
            store.purchases.put(token, u.id);
            if (points >= 0) {
                u.points += AMOUNTS[points];
                return null;
            }
            if (!Store.isVip(u) || u.vipExpire == 0) {
                u.vipStart = u.vipExpire = Store.now();
            }
            ZonedDateTime end = ZonedDateTime.ofInstant(Instant.ofEpochSecond(u.vipExpire), ZoneOffset.UTC)
                    .plusMonths(MONTHS[vip]);
            u.isVip = 1;
            u.vipExpire = end.toEpochSecond();
            u.vipDesc = "VIP until " + end.toLocalDate();
            u.vipOrder = order;
            return null;
        });
    }

    private static PurchaseInfo product(int i, String item, String save, String desc) {
        PurchaseInfo p = new PurchaseInfo();
        p.id = String.valueOf(i + 1);
        p.item = item;
        p.price = "";
        p.save = save;
        p.desc = desc;
        return p;
    }

    private static int index(String[] ids, String id) {
        for (int i = 0; i < ids.length; i++) {
            if (ids[i].equals(id)) {
                return i;
            }
        }
        return -1;
    }
}
