/*
 * Part of the stand-in for the app's backend (see StubServer): the wallet figures, computed from
 * the coin ledger, and the exchange of coins into the withdrawable balance.
 */
package stubserver;

import java.util.Map;

final class WalletApi {
    /** The smallest exchange, in coins (¥1). */
    static final long MIN_EXCHANGE = Store.COINS_PER_YUAN;

    private WalletApi() {
    }

    static void register(StubServer server) {
        Store store = server.store;
        server.route("GET", "/api/user/wallet", false, r -> {
            Store.Account a = r.account;
            String today = Store.today();
            String month = today.substring(0, 7);
            long todayCoins = 0;
            long monthCoins = 0;
            long earnedCoins = 0;
            for (Store.Entry e : store.entries(a)) {
                if (e.amount <= 0) continue;
                earnedCoins += e.amount;
                if (e.createdAt.startsWith(month)) monthCoins += e.amount;
                if (e.createdAt.startsWith(today)) todayCoins += e.amount;
            }
            double perYuan = Store.COINS_PER_YUAN;
            return StubServer.ok(StubServer.map(
                    "coins", store.coins(a),
                    "maxWithdrawable", store.withdrawable(a),
                    "today_income", todayCoins / perYuan,
                    "month_income", monthCoins / perYuan,
                    "total_earned_yuan", earnedCoins / perYuan));
        });
        server.route("POST", "/api/user/exchange", false, r -> {
            Map<String, Object> body = r.json();
            long coins = body.get("coins") instanceof Number ? ((Number) body.get("coins")).longValue() : 0;
            synchronized (store) {
                if (coins < MIN_EXCHANGE) return StubServer.fail("最少兑换" + MIN_EXCHANGE + "金币");
                if (coins > store.coins(r.account)) return StubServer.fail("金币余额不足");
                store.add(r.account, "exchange", -coins,
                        String.format("兑换 ¥%.2f", coins / (double) Store.COINS_PER_YUAN));
            }
            return StubServer.ok(StubServer.map("coins", store.coins(r.account),
                    "maxWithdrawable", store.withdrawable(r.account)));
        });
    }
}
