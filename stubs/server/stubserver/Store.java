/*
 * Part of the stand-in for the app's backend (see StubServer): the in-memory accounts, their
 * Bearer tokens and the coin ledger. Every method is synchronized; the server's handlers run on
 * several threads.
 */
package stubserver;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class Store {
    /** The server's day and clock are Beijing time, as the app's. */
    static final ZoneId ZONE = ZoneId.of("Asia/Shanghai");
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /** 10000 coins are worth ¥1. */
    static final int COINS_PER_YUAN = 10000;

    static final class Account {
        final int id;
        final String phone;
        final String password;
        final String inviteCode;
        final String createdAt;
        String token;
        String nickName;
        String role = "user";
        /** The invite code this account bound, or null. */
        String boundCode;

        Account(int id, String phone, String password) {
            this.id = id;
            this.phone = phone;
            this.password = password;
            this.inviteCode = "QQ" + (100000 + id);
            this.nickName = "用户" + phone.substring(Math.max(0, phone.length() - 4));
            this.createdAt = now();
        }
    }

    /** One ledger row: coins granted (positive) or spent (negative), shown as a coin-log. */
    static final class Entry {
        final int accountId;
        final String type;
        final long amount;
        final String remark;
        final String createdAt;

        Entry(int accountId, String type, long amount, String remark) {
            this.accountId = accountId;
            this.type = type;
            this.amount = amount;
            this.remark = remark;
            this.createdAt = now();
        }
    }

    /** A withdrawal request; its amount leaves the withdrawable balance unless it is rejected. */
    static final class Withdrawal {
        final int accountId;
        final double amount;
        final String createdAt = now();
        String status = "pending";
        /** How it is paid: alipay (paid by the system, withdrawType auto) or bank (manual). */
        String method = "";
        String withdrawType = "auto";
        /** The income tax withheld, in yuan; amount less fee is paid out. */
        double fee;
        /** The url of the transfer voucher once paid, else "". */
        String voucher = "";

        Withdrawal(int accountId, double amount) {
            this.accountId = accountId;
            this.amount = amount;
        }
    }

    private final Map<Integer, Account> accounts = new LinkedHashMap<>();
    private final List<Entry> ledger = new ArrayList<>();
    private final List<Withdrawal> withdrawals = new ArrayList<>();
    /** Uploaded files (invoices, transfer vouchers) by their url path. */
    private final Map<String, byte[]> files = new LinkedHashMap<>();

    static String now() {
        return LocalDateTime.now(ZONE).format(TIME);
    }

    static String today() {
        return LocalDate.now(ZONE).toString();
    }

    /**
     * Logs in with phone and password; an unknown phone is registered on first login. Returns the
     * account with a fresh token, or null when the password is wrong.
     */
    synchronized Account login(String phone, String password) {
        Account account = null;
        for (Account a : accounts.values()) {
            if (a.phone.equals(phone)) account = a;
        }
        if (account == null) {
            account = new Account(accounts.size() + 1, phone, password);
            accounts.put(account.id, account);
        } else if (!account.password.equals(password)) {
            return null;
        }
        account.token = UUID.randomUUID().toString().replace("-", "");
        return account;
    }

    synchronized Account byToken(String token) {
        if (token == null || token.isEmpty()) return null;
        for (Account a : accounts.values()) {
            if (token.equals(a.token)) return a;
        }
        return null;
    }

    synchronized Account byId(int id) {
        return accounts.get(id);
    }

    synchronized Account byInviteCode(String code) {
        for (Account a : accounts.values()) {
            if (a.inviteCode.equalsIgnoreCase(code)) return a;
        }
        return null;
    }

    /** The accounts that bound this account's invite code, oldest first. */
    synchronized List<Account> team(Account owner) {
        List<Account> list = new ArrayList<>();
        for (Account a : accounts.values()) {
            if (owner.inviteCode.equals(a.boundCode)) list.add(a);
        }
        return list;
    }

    synchronized Entry add(Account account, String type, long amount, String remark) {
        Entry e = new Entry(account.id, type, amount, remark);
        ledger.add(e);
        return e;
    }

    /** The account's ledger rows, newest first. */
    synchronized List<Entry> entries(Account account) {
        List<Entry> list = new ArrayList<>();
        for (int i = ledger.size() - 1; i >= 0; i--) {
            if (ledger.get(i).accountId == account.id) list.add(ledger.get(i));
        }
        return list;
    }

    /** The coin balance: the sum of the account's ledger rows. */
    synchronized long coins(Account account) {
        long sum = 0;
        for (Entry e : ledger) {
            if (e.accountId == account.id) sum += e.amount;
        }
        return sum;
    }

    synchronized Withdrawal addWithdrawal(Withdrawal w) {
        withdrawals.add(w);
        return w;
    }

    /** The account's withdrawals, newest first. */
    synchronized List<Withdrawal> withdrawals(Account account) {
        List<Withdrawal> list = new ArrayList<>();
        for (int i = withdrawals.size() - 1; i >= 0; i--) {
            if (withdrawals.get(i).accountId == account.id) list.add(withdrawals.get(i));
        }
        return list;
    }

    /** Keeps a file and returns its url path, numbered, with the name's extension if it has one. */
    synchronized String putFile(String name, byte[] data) {
        int dot = name.lastIndexOf('.');
        String ext = dot >= 0 && name.substring(dot).matches("\\.[A-Za-z0-9]{1,5}") ? name.substring(dot).toLowerCase() : "";
        String url = "/uploads/" + (files.size() + 1) + ext;
        files.put(url, data);
        return url;
    }

    synchronized byte[] file(String url) {
        return files.get(url);
    }

    /**
     * The withdrawable balance in yuan: the coins exchanged (ledger rows of type "exchange") at
     * 10000 coins per yuan, less every withdrawal that was not rejected.
     */
    synchronized double withdrawable(Account account) {
        long exchanged = 0;
        for (Entry e : ledger) {
            if (e.accountId == account.id && e.type.equals("exchange")) exchanged -= e.amount;
        }
        double balance = exchanged / (double) COINS_PER_YUAN;
        for (Withdrawal w : withdrawals) {
            if (w.accountId == account.id && !w.status.equals("rejected")) balance -= w.amount;
        }
        return Math.round(balance * 100) / 100.0;
    }
}
