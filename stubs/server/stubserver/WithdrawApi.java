/*
 * Part of the stand-in for the app's backend (see StubServer): withdrawals from the withdrawable
 * balance (settings, the income tax rule, requests, history), invoice upload with the uploaded
 * files served back, and the coin-log ledger rows the history screen lists.
 */
package stubserver;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class WithdrawApi {
    /** Income tax rule: a withdrawal up to ¥800 is tax free; 20% is withheld of the part above. */
    static final double TAX_FREE = 800;
    static final double TAX_RATE = 0.20;

    private static final Pattern FILE_PART = Pattern.compile("[; ]name=\"file\"");
    private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"");

    private WithdrawApi() {
    }

    /** The tax on a withdrawal of amount yuan, rounded to the cent. */
    static double tax(double amount) {
        return amount > TAX_FREE ? Math.round((amount - TAX_FREE) * TAX_RATE * 100) / 100.0 : 0;
    }

    static void register(StubServer server) {
        Store store = server.store;
        // The stand-in has no staff console, so no account is ever disabled or put under review.
        server.route("GET", "/api/withdraw/settings", false, r -> StubServer.ok(StubServer.map(
                "maxWithdrawable", store.withdrawable(r.account),
                "withdrawMode", "auto",
                "withdrawDisabled", false,
                "requireManualReview", false,
                "withdrawDisabledReason", "")));
        server.route("GET", "/api/withdraw/calc-tax", false, r -> {
            double amount;
            try {
                amount = Double.parseDouble(r.query.get("amount"));
            } catch (RuntimeException e) {
                return StubServer.fail("金额格式错误");
            }
            if (!(amount > 0) || Double.isInfinite(amount)) return StubServer.fail("金额必须大于0");
            double tax = tax(amount);
            return StubServer.ok(StubServer.map("amount", amount, "tax", tax,
                    "afterTax", Math.round((amount - tax) * 100) / 100.0,
                    "rate", amount > TAX_FREE ? Math.round(TAX_RATE * 100) + "%" : "0%"));
        });
        server.route("POST", "/api/withdraw/request", false, r -> {
            Map<String, Object> body = r.json();
            double amount = body.get("amount") instanceof Number ? ((Number) body.get("amount")).doubleValue() : 0;
            String method = text(body, "method");
            Store.Withdrawal w = new Store.Withdrawal(r.account.id, amount);
            synchronized (store) {
                if (!(amount > 0)) return StubServer.fail("金额必须大于0");
                if (amount > store.withdrawable(r.account)) return StubServer.fail("可提现余额不足");
                if (method.equals("bank")) {
                    String invoice = text(body, "invoice_path");
                    if (invoice.isEmpty() || store.file(invoice) == null) return StubServer.fail("请先上传发票");
                    w.withdrawType = "manual";
                } else {
                    if (text(body, "name").isEmpty()) return StubServer.fail("请填写收款人真实姓名");
                    if (text(body, "account").isEmpty()) return StubServer.fail("请填写收款账号");
                    if (amount > TAX_FREE && text(body, "identity_card").isEmpty()) {
                        return StubServer.fail("超过800元的提现需填写身份证号");
                    }
                }
                w.method = method;
                w.fee = tax(amount);
                store.addWithdrawal(w);
            }
            return StubServer.ok(StubServer.map("status", w.status, "fee", w.fee,
                    "maxWithdrawable", store.withdrawable(r.account)));
        });
        server.route("POST", "/api/upload/invoice", false, r -> {
            Object[] part = filePart(r);
            if (part == null || ((byte[]) part[1]).length == 0) return StubServer.fail("请选择发票文件");
            return StubServer.ok(StubServer.map("url", store.putFile((String) part[0], (byte[]) part[1])));
        });
        server.route("GET", "/uploads/{}", true, r -> {
            byte[] file = store.file(r.path);
            return file != null ? file : StubServer.fail("文件不存在");
        });
        server.route("GET", "/api/withdraw/history", false, r -> {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Store.Withdrawal w : store.withdrawals(r.account)) {
                list.add(StubServer.map("amount", w.amount, "fee", w.fee,
                        "actual_amount", Math.round((w.amount - w.fee) * 100) / 100.0, "status", w.status,
                        "withdraw_type", w.withdrawType, "method", w.method, "created_at", w.createdAt,
                        "transfer_voucher", w.voucher));
            }
            return StubServer.ok(StubServer.map("list", list));
        });
        // The ledger rows of the last `days` days, newest first, `size` (at most 100) a page.
        server.route("GET", "/api/ad/coin-logs", false, r -> {
            int size = Math.max(1, Math.min(100, r.queryInt("size", 20)));
            int page = Math.max(1, r.queryInt("page", 1));
            String since = LocalDateTime.now(Store.ZONE).minusDays(r.queryInt("days", 30)).format(Store.TIME);
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Store.Entry e : store.entries(r.account)) {
                if (e.createdAt.compareTo(since) < 0) continue;
                rows.add(StubServer.map("type", e.type, "amount", e.amount, "remark", e.remark,
                        "created_at", e.createdAt));
            }
            int from = Math.min(rows.size(), (page - 1) * size);
            return StubServer.ok(StubServer.map("list", rows.subList(from, Math.min(rows.size(), from + size)),
                    "total", rows.size(), "page", page, "size", size));
        });
    }

    /** Pays out the account's oldest pending withdrawal, keeping the transfer voucher. */
    static void pay(Store store, Store.Account account, String voucherName, byte[] voucher) {
        synchronized (store) {
            List<Store.Withdrawal> list = store.withdrawals(account);
            for (int i = list.size() - 1; i >= 0; i--) {
                Store.Withdrawal w = list.get(i);
                if (w.status.equals("pending")) {
                    w.status = "completed";
                    w.voucher = store.putFile(voucherName, voucher);
                    return;
                }
            }
        }
    }

    private static String text(Map<String, Object> body, String key) {
        Object value = body.get(key);
        return value == null ? "" : String.valueOf(value).trim();
    }

    /** The part named "file" of a multipart body, as {file name, bytes}; null if there is none. */
    private static Object[] filePart(StubServer.Request r) {
        int at = r.contentType.indexOf("boundary=");
        if (!r.contentType.startsWith("multipart/form-data") || at < 0) return null;
        String boundary = "--" + r.contentType.substring(at + 9).replace("\"", "").trim();
        // ISO-8859-1 maps each byte to one char, so the file's bytes come back unchanged.
        String body = new String(r.body, StandardCharsets.ISO_8859_1);
        int start = body.indexOf(boundary);
        while (start >= 0) {
            int next = body.indexOf(boundary, start + boundary.length());
            if (next < 0) break;
            String part = body.substring(start + boundary.length(), next);
            start = next;
            int split = part.indexOf("\r\n\r\n");
            if (split < 0 || part.length() < split + 6) continue;
            String head = new String(part.substring(0, split).getBytes(StandardCharsets.ISO_8859_1),
                    StandardCharsets.UTF_8);
            if (!FILE_PART.matcher(head).find()) continue;
            Matcher name = FILE_NAME.matcher(head);
            // The content ends with the CRLF that precedes the next boundary.
            byte[] data = part.substring(split + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            return new Object[] {name.find() ? name.group(1) : "", data};
        }
        return null;
    }
}
