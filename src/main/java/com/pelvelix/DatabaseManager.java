/*
 * Keeps the plugin's persistent state in six tables on either MySQL or SQLite: reports, known
 * players and their addresses, alert choices, punishments and suspicious-player flags. init must
 * run first: it sets the backend fields that getConnection reads, then creates the tables. Until
 * it succeeds, every public method fails inside getConnection and returns its neutral value.
 * Public methods share a few private helpers (count, execute, upsertFlag, queryReports,
 * queryPunishments), and each helper opens and closes its own connection. Report changes publish a
 * sync event through the plugin's sync manager only when a row actually changed.
 */
package com.pelvelix;

import com.pelvelix.data.Report;
import com.pelvelix.data.ReportPunishment;
import com.pelvelix.libs.com.zaxxer.hikari.HikariConfig;
import com.pelvelix.libs.com.zaxxer.hikari.HikariDataSource;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Storage for reports, players, alerts, punishments and suspicious-player flags.
 *
 * <p>Every call is blocking JDBC and is meant for async threads. SQLite gets a fresh connection
 * per call (the file's own locking plus a busy timeout serialise writers), MySQL borrows from a
 * HikariCP pool. Failures are logged and answered with an empty or neutral result.
 */
public class DatabaseManager {

    /**
     * The column list that every report SELECT uses; readReport reads these columns by name, so a
     * new column has to be added here, in the CREATE TABLE, in the insert and in readReport
     * together.
     */
    private static final String REPORT_COLUMNS = "id, reporter_name, reporter_uuid, reported_name, reason, "
            + "discord, server, created_at, notes, priority, priority_low, report_type, elaborate, "
            + "reported_x, reported_y, reported_z, reported_world, deleted, delete_type, deleted_by, "
            + "deleted_at, webhook_message_id, server_ip";

    /**
     * The columns every punishment SELECT returns; queryPunishments reads each of them by name.
     */
    private static final String PUNISHMENT_COLUMNS =
            "id, target_uuid, target_name, type, applied_by, applied_at, duration_ms, active";

    private final ReportSystem plugin;
    /**
     * These three fields are volatile so values written by init are seen by async threads calling
     * getConnection; after a successful init, mysql decides which one of sqliteUrl or dataSource
     * is in use.
     */
    private volatile boolean mysql;
    private volatile String sqliteUrl;
    private volatile HikariDataSource dataSource;

    public DatabaseManager(ReportSystem plugin) {
        this.plugin = plugin;
    }

    // ── Lifecycle ──

    public void init() {
        // Any other value, null included, selects SQLite, because equalsIgnoreCase on null returns
        // false.
        mysql = "mysql".equalsIgnoreCase(plugin.getConfigManager().getDatabaseType());
        try {
            if (mysql) {
                ConfigManager cfg = plugin.getConfigManager();
                HikariConfig hc = new HikariConfig();
                // The driver comes from the server; naming it makes the pool load it through the
                // class loader instead of relying on DriverManager's service lookup.
                hc.setDriverClassName("com.mysql.cj.jdbc.Driver");
                // The URL is plain host, port and database joined as given, with no driver
                // parameters added.
                hc.setJdbcUrl("jdbc:mysql://" + cfg.getMySQLHost() + ":" + cfg.getMySQLPort()
                        + "/" + cfg.getMySQLDatabase());
                hc.setUsername(cfg.getMySQLUsername());
                hc.setPassword(cfg.getMySQLPassword());
                // The pool never holds more connections than this; callers beyond the limit wait
                // in the pool for one to be returned.
                hc.setMaximumPoolSize(cfg.getMySQLPoolSize());
                hc.setPoolName("ReportSystem-DB");
                // If the pool cannot start, the exception goes to the catch below and dataSource
                // stays null, so later calls fail in getConnection and return their neutral
                // result.
                dataSource = new HikariDataSource(hc);
            } else {
                // Loading the driver class registers it so DriverManager can open jdbc:sqlite
                // URLs; if it is missing, sqliteUrl stays null.
                Class.forName("org.sqlite.JDBC");
                File folder = plugin.getDataFolder();
                // The result of mkdirs is ignored; a folder that cannot be created shows up as a
                // failure to open the file in createTables.
                folder.mkdirs();
                // An absolute path keeps the file in the data folder whatever the working
                // directory is.
                sqliteUrl = "jdbc:sqlite:" + new File(folder, "reports.db").getAbsolutePath();
            }
            // This has to run after the backend fields are set, since it opens its connection
            // through getConnection. If it fails, those fields stay set and later calls still try
            // the database.
            createTables();
        } catch (Exception e) {
            // Only the exception message is logged, not the stack trace.
            plugin.getLogger().warning("Could not initialise the " + (mysql ? "MySQL" : "SQLite")
                    + " database: " + e.getMessage());
        }
    }

    /**
     * Every statement uses IF NOT EXISTS, so running it again is harmless. For the same reason a
     * table that already exists keeps its layout, and columns added here reach only new databases.
     */
    private void createTables() throws SQLException {
        // Both dialects produce ascending generated ids, and insertReport reads them back through
        // getGeneratedKeys.
        String id = mysql ? "id INT PRIMARY KEY AUTO_INCREMENT" : "id INTEGER PRIMARY KEY AUTOINCREMENT";
        // Without an explicit charset older MySQL/MariaDB defaults cannot store the unicode that
        // reasons, notes and names may carry.
        String suffix = mysql ? " DEFAULT CHARSET=utf8mb4" : "";
        // One Statement runs all the DDL; each executeUpdate commits on its own under the default
        // autocommit.
        try (Connection c = getConnection(); Statement st = c.createStatement()) {
            if (!mysql) {
                // WAL lets readers run while another connection writes; the setting is stored in
                // the file.
                st.execute("PRAGMA journal_mode=WAL");
            }
            // Flags are BOOLEAN with default 0 and every query compares them with = 0 or = 1,
            // which works in both MySQL and SQLite. readReport turns NULL text columns into null
            // fields.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS rs_reports ("
                    + id + ", "
                    + "reporter_name VARCHAR(64), reporter_uuid VARCHAR(36), reported_name VARCHAR(64), "
                    + "reason TEXT, discord TEXT, server TEXT, created_at BIGINT NOT NULL DEFAULT 0, "
                    + "notes TEXT, priority BOOLEAN NOT NULL DEFAULT 0, priority_low BOOLEAN NOT NULL DEFAULT 0, "
                    + "report_type VARCHAR(16), elaborate TEXT, "
                    + "reported_x INT NOT NULL DEFAULT 0, reported_y INT NOT NULL DEFAULT 0, "
                    + "reported_z INT NOT NULL DEFAULT 0, reported_world TEXT, "
                    + "deleted BOOLEAN NOT NULL DEFAULT 0, delete_type TEXT, deleted_by VARCHAR(64), "
                    + "deleted_at BIGINT NOT NULL DEFAULT 0, webhook_message_id VARCHAR(32), server_ip TEXT"
                    + ")" + suffix);
            // The uuid key gives one row per account. Name is not unique, so two accounts can
            // carry the same name, and queryPlayerByName then picks the most recently seen one.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS rs_players ("
                    + "uuid VARCHAR(36) PRIMARY KEY, name VARCHAR(64) NOT NULL, last_seen BIGINT NOT NULL"
                    + ")" + suffix);
            // The composite key lets the INSERT IGNORE in recordPlayer drop a repeated
            // account/address pair, so each pair is stored once.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS rs_player_ips ("
                    + "uuid VARCHAR(36) NOT NULL, ip VARCHAR(64) NOT NULL, PRIMARY KEY (uuid, ip)"
                    + ")" + suffix);
            // Replaces rs_alerts, whose rows could only mean on, the same as no row; an older
            // database keeps that table unread.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS rs_alert_settings ("
                    + "uuid VARCHAR(36) PRIMARY KEY, enabled BOOLEAN NOT NULL"
                    + ")" + suffix);
            // Rows start active (1). Blocks are stored with duration_ms 0, and timeouts carry
            // their length in milliseconds.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS rs_punishments ("
                    + id + ", "
                    + "target_uuid VARCHAR(36) NOT NULL, target_name VARCHAR(64), type VARCHAR(16) NOT NULL, "
                    + "applied_by VARCHAR(64), applied_at BIGINT NOT NULL, duration_ms BIGINT NOT NULL DEFAULT 0, "
                    + "active BOOLEAN NOT NULL DEFAULT 1"
                    + ")" + suffix);
            // Holds two independent flags per player. upsertFlag sets one, and on first insert the
            // other takes its default 0.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS rs_suspicious ("
                    + "uuid VARCHAR(36) PRIMARY KEY, dismissed BOOLEAN NOT NULL DEFAULT 0, "
                    + "priority BOOLEAN NOT NULL DEFAULT 0"
                    + ")" + suffix);
        }
    }

    /**
     * Only the MySQL pool needs closing; SQLite connections are opened and closed per call.
     */
    public void close() {
        HikariDataSource ds = dataSource;
        if (ds != null && !ds.isClosed()) ds.close();
    }

    /**
     * The caller owns the returned connection and has to close it; every caller here uses
     * try-with-resources.
     */
    private Connection getConnection() throws SQLException {
        if (mysql) {
            // Reading the volatile field once means the null check and the use see the same pool.
            HikariDataSource ds = dataSource;
            if (ds == null) throw new SQLException("the database is not initialised");
            return ds.getConnection();
        }
        String url = sqliteUrl;
        if (url == null) throw new SQLException("the database is not initialised");
        // A new physical connection is opened on each call, through the driver registered in init.
        Connection c = DriverManager.getConnection(url);
        // Concurrent async writers wait for the file lock instead of failing with SQLITE_BUSY.
        try (Statement st = c.createStatement()) {
            st.execute("PRAGMA busy_timeout = 10000");
        } catch (SQLException e) {
            c.close();
            throw e;
        }
        return c;
    }

    /**
     * Logs the message only; the callers then return their empty or neutral value.
     */
    private void warn(String what, SQLException e) {
        plugin.getLogger().warning("Database error while " + what + ": " + e.getMessage());
    }

    // ── Reports ──

    /** Stores a new report and returns its id, or -1 if the insert failed. */
    public int insertReport(Report r) {
        // 22 placeholders, bound in this exact order by the setters below; id is left out so the
        // database assigns it.
        String sql = "INSERT INTO rs_reports (reporter_name, reporter_uuid, reported_name, reason, discord, "
                + "server, created_at, notes, priority, priority_low, report_type, elaborate, reported_x, "
                + "reported_y, reported_z, reported_world, deleted, delete_type, deleted_by, deleted_at, "
                + "webhook_message_id, server_ip) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        // Stays -1 when the driver returns no generated key, even if the insert itself succeeded.
        int id = -1;
        try (Connection c = getConnection();
             PreparedStatement ps = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, r.getReporterName());
            ps.setString(2, r.getReporterUUID());
            ps.setString(3, r.getReportedName());
            ps.setString(4, r.getReason());
            ps.setString(5, r.getDiscord());
            ps.setString(6, r.getServer());
            ps.setLong(7, r.getTimestamp());
            ps.setString(8, r.getNotes());
            ps.setBoolean(9, r.isPriority());
            ps.setBoolean(10, r.isLowPriority());
            ps.setString(11, r.getReportType());
            ps.setString(12, r.getElaborate());
            ps.setInt(13, r.getReportedX());
            ps.setInt(14, r.getReportedY());
            ps.setInt(15, r.getReportedZ());
            ps.setString(16, r.getReportedWorld());
            ps.setBoolean(17, r.isDeleted());
            ps.setString(18, r.getDeleteType());
            ps.setString(19, r.getDeletedBy());
            ps.setLong(20, r.getDeletedAt());
            ps.setString(21, r.getWebhookMessageId());
            ps.setString(22, r.getServerIp());
            ps.executeUpdate();
            // The first generated-key column is the new id.
            try (ResultSet keys = ps.getGeneratedKeys()) {
                if (keys.next()) id = keys.getInt(1);
            }
        } catch (SQLException e) {
            warn("saving a report", e);
            return -1;
        }
        // Publishes only for a positive id, so a failed insert sends no event; publishing happens
        // after the connection is closed.
        if (id > 0) plugin.getSyncManager().publish("new_report", id);
        return id;
    }

    /** Open reports, newest first, as full rows. */
    public List<Report> getReportSummaries() {
        // No placeholder here, so queryReports is given null and binds nothing. Reports created in
        // the same millisecond are ordered by id, newest insert first.
        return queryReports("SELECT " + REPORT_COLUMNS + " FROM rs_reports WHERE deleted = 0 "
                + "ORDER BY created_at DESC, id DESC", null);
    }

    /** Any report, open or closed, or null if there is none with this id. */
    public Report getReportById(int id) {
        // Looks up by primary key, so there is at most one row and closed reports are included.
        try (Connection c = getConnection();
             PreparedStatement ps = c.prepareStatement("SELECT " + REPORT_COLUMNS + " FROM rs_reports WHERE id = ?")) {
            ps.setInt(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? readReport(rs) : null;
            }
        } catch (SQLException e) {
            warn("loading report #" + id, e);
            return null;
        }
    }

    /** Every report against this name, closed ones included, newest first. */
    public List<Report> getReportsByPlayer(String name) {
        // LOWER on both sides makes the match ignore case, e.g. "Steve" finds rows stored as
        // "steve".
        return queryReports("SELECT " + REPORT_COLUMNS + " FROM rs_reports WHERE LOWER(reported_name) = LOWER(?) "
                + "ORDER BY created_at DESC, id DESC", name);
    }

    /** Every report filed by this name, closed ones included, newest first. */
    public List<Report> getReportsByReporter(String name) {
        return queryReports("SELECT " + REPORT_COLUMNS + " FROM rs_reports WHERE LOWER(reporter_name) = LOWER(?) "
                + "ORDER BY created_at DESC, id DESC", name);
    }

    /**
     * The SQL may have at most one string placeholder; a null param means no binding. If a read
     * fails partway through, the rows already read stay in the returned list.
     */
    private List<Report> queryReports(String sql, String param) {
        List<Report> list = new ArrayList<>();
        try (Connection c = getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            if (param != null) ps.setString(1, param);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) list.add(readReport(rs));
            }
        } catch (SQLException e) {
            warn("loading reports", e);
        }
        return list;
    }

    /**
     * Columns are read by name, so the result set has to come from a SELECT with REPORT_COLUMNS.
     * Under JDBC, NULL numbers and flags come back as 0 and false.
     */
    private Report readReport(ResultSet rs) throws SQLException {
        Report r = new Report();
        r.setId(rs.getInt("id"));
        r.setReporterName(rs.getString("reporter_name"));
        r.setReporterUUID(rs.getString("reporter_uuid"));
        r.setReportedName(rs.getString("reported_name"));
        r.setReason(rs.getString("reason"));
        r.setDiscord(rs.getString("discord"));
        r.setServer(rs.getString("server"));
        r.setTimestamp(rs.getLong("created_at"));
        r.setNotes(rs.getString("notes"));
        r.setPriority(rs.getBoolean("priority"));
        r.setLowPriority(rs.getBoolean("priority_low"));
        String type = rs.getString("report_type");
        // A NULL report type leaves whatever type a new Report already holds.
        if (type != null) r.setReportType(type);
        r.setElaborate(rs.getString("elaborate"));
        r.setReportedX(rs.getInt("reported_x"));
        r.setReportedY(rs.getInt("reported_y"));
        r.setReportedZ(rs.getInt("reported_z"));
        r.setReportedWorld(rs.getString("reported_world"));
        r.setDeleted(rs.getBoolean("deleted"));
        r.setDeleteType(rs.getString("delete_type"));
        r.setDeletedBy(rs.getString("deleted_by"));
        r.setDeletedAt(rs.getLong("deleted_at"));
        r.setWebhookMessageId(rs.getString("webhook_message_id"));
        r.setServerIp(rs.getString("server_ip"));
        return r;
    }

    /** All reports against this name, closed ones included. */
    public int countAllReportsByPlayer(String name) {
        // count returns 0 on a database error as well, so an error looks the same as no reports.
        return count("SELECT COUNT(*) FROM rs_reports WHERE LOWER(reported_name) = LOWER(?)", name);
    }

    /** Open reports against this name. */
    public int countActiveReportsByPlayer(String name) {
        return count("SELECT COUNT(*) FROM rs_reports WHERE LOWER(reported_name) = LOWER(?) AND deleted = 0", name);
    }

    /**
     * updateReport is true only when a row matched, so an unknown id publishes nothing.
     */
    public void setReportNotes(int id, String notes) {
        if (updateReport("UPDATE rs_reports SET notes = ? WHERE id = ?", notes, id)) {
            plugin.getSyncManager().publish("report_updated", id);
        }
    }

    public void setReportPriority(int id, boolean priority) {
        if (updateReport("UPDATE rs_reports SET priority = ? WHERE id = ?", priority, id)) {
            plugin.getSyncManager().publish("report_updated", id);
        }
    }

    public void setReportLowPriority(int id, boolean lowPriority) {
        if (updateReport("UPDATE rs_reports SET priority_low = ? WHERE id = ?", lowPriority, id)) {
            plugin.getSyncManager().publish("report_updated", id);
        }
    }

    /** Stores the Discord message id of the report's webhook embed so later edits can find it. */
    public void setWebhookMessageId(int reportId, String messageId) {
        // The result is ignored and no sync event is published, unlike the other report setters.
        updateReport("UPDATE rs_reports SET webhook_message_id = ? WHERE id = ?", messageId, reportId);
    }

    /** Returns true when a row was changed. */
    private boolean updateReport(String sql, Object value, int id) {
        // setObject lets the same helper bind a String or a Boolean. Every SQL passed in has to
        // put the value in placeholder 1 and the id in placeholder 2.
        try (Connection c = getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setObject(1, value);
            ps.setInt(2, id);
            return ps.executeUpdate() > 0;
        } catch (SQLException e) {
            warn("updating report #" + id, e);
            return false;
        }
    }

    /**
     * Closes a report while keeping its row. A report that is already closed keeps its first
     * close record.
     */
    public void softDeleteReport(int id, String deleteType, String deletedBy) {
        // Opens the connection here and passes it to closeReport, which does not open its own.
        try (Connection c = getConnection()) {
            if (closeReport(c, id, deleteType, deletedBy)) {
                plugin.getSyncManager().publish("report_deleted", id);
            }
        } catch (SQLException e) {
            warn("closing report #" + id, e);
        }
    }

    /**
     * The deleted = 0 guard makes a second close match no row, so it returns false and publishes
     * no duplicate event. It also keeps the first close type, closer and time.
     */
    private boolean closeReport(Connection c, int id, String deleteType, String deletedBy) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("UPDATE rs_reports SET deleted = 1, delete_type = ?, "
                + "deleted_by = ?, deleted_at = ? WHERE id = ? AND deleted = 0")) {
            ps.setString(1, deleteType);
            ps.setString(2, deletedBy);
            ps.setLong(3, System.currentTimeMillis());
            ps.setInt(4, id);
            return ps.executeUpdate() > 0;
        }
    }

    /** Closes every open report against this name and returns how many were closed. */
    public int deleteAllReportsByTarget(String name, String deletedBy) {
        // closeAll concatenates the column name into SQL; only the two fixed literals from these
        // two methods reach it.
        return closeAll("reported_name", name, deletedBy);
    }

    /** Closes every open report filed by this name and returns how many were closed. */
    public int deleteAllReportsByReporter(String name, String deletedBy) {
        return closeAll("reporter_name", name, deletedBy);
    }

    /**
     * Works in two phases on one connection: collect the open ids, then close them one by one.
     * Example: ids 1, 2 and 3 are open, and another server closes 2 in between; closed ends as [1,
     * 3] and 2 is returned. If an error stops the loop, the reports already closed are still
     * counted and published.
     */
    private int closeAll(String nameColumn, String name, String deletedBy) {
        List<Integer> closed = new ArrayList<>();
        try (Connection c = getConnection()) {
            List<Integer> ids = new ArrayList<>();
            // nameColumn is concatenated, so it must stay one of the two literal column names.
            try (PreparedStatement ps = c.prepareStatement("SELECT id FROM rs_reports WHERE LOWER("
                    + nameColumn + ") = LOWER(?) AND deleted = 0")) {
                ps.setString(1, name);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) ids.add(rs.getInt(1));
                }
            }
            // Closed one by one so the count and the sync events cover exactly the reports this
            // call closed, not ones another server closed in between.
            for (int id : ids) {
                // Same key as a single bulk-mode close in the player lookup.
                if (closeReport(c, id, "Bulk Delete", deletedBy)) closed.add(id);
            }
        } catch (SQLException e) {
            warn("closing the reports of " + name, e);
        }
        // Events go out after the connection is released, including after a partial failure.
        for (int id : closed) plugin.getSyncManager().publish("report_deleted", id);
        return closed.size();
    }

    // ── Players ──

    /** Remembers a player's current name and the address they joined from. */
    public void recordPlayer(UUID uuid, String name, String ip) {
        // Both dialects insert a new uuid, or overwrite name and last_seen for a known one.
        String upsertPlayer = mysql
                ? "INSERT INTO rs_players (uuid, name, last_seen) VALUES (?, ?, ?) "
                  + "ON DUPLICATE KEY UPDATE name = VALUES(name), last_seen = VALUES(last_seen)"
                : "INSERT INTO rs_players (uuid, name, last_seen) VALUES (?, ?, ?) "
                  + "ON CONFLICT(uuid) DO UPDATE SET name = excluded.name, last_seen = excluded.last_seen";
        try (Connection c = getConnection()) {
            try (PreparedStatement ps = c.prepareStatement(upsertPlayer)) {
                ps.setString(1, uuid.toString());
                ps.setString(2, name);
                // last_seen is the sort key that queryPlayerByName uses to settle shared names.
                ps.setLong(3, System.currentTimeMillis());
                ps.executeUpdate();
            }
            // A null or empty address skips only the address row. The two statements commit
            // separately, so the player row stays even if the address insert fails.
            if (ip != null && !ip.isEmpty()) {
                // A pair that is already stored is silently skipped because of the composite
                // primary key.
                try (PreparedStatement ps = c.prepareStatement(insertIgnore() + " INTO rs_player_ips (uuid, ip) VALUES (?, ?)")) {
                    ps.setString(1, uuid.toString());
                    ps.setString(2, ip);
                    ps.executeUpdate();
                }
            }
        } catch (SQLException e) {
            warn("recording player " + name, e);
        }
    }

    /** The stored spelling of a name, matched without case, or null for a name never seen. */
    public String getCorrectPlayerName(String name) {
        // For example, it returns "Notch" when asked for "notch".
        return queryPlayerByName("name", name);
    }

    /** The UUID last seen with this name, matched without case, or null for a name never seen. */
    public UUID getPlayerUUIDByName(String name) {
        // A stored value that is not a valid UUID gives null instead of an exception.
        String uuid = queryPlayerByName("uuid", name);
        try {
            return uuid != null ? UUID.fromString(uuid) : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * The column is concatenated into SQL; only the literals "name" and "uuid" are passed in.
     */
    private String queryPlayerByName(String column, String name) {
        // Returns null for a null name without opening a connection.
        if (name == null) return null;
        // Names can pass between accounts, so the most recently seen holder wins.
        try (Connection c = getConnection();
             PreparedStatement ps = c.prepareStatement("SELECT " + column + " FROM rs_players "
                     + "WHERE LOWER(name) = LOWER(?) ORDER BY last_seen DESC LIMIT 1")) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (SQLException e) {
            warn("looking up player " + name, e);
            return null;
        }
    }

    /** One {uuid, name, ip} row per distinct account and address. */
    public List<String[]> getAllPlayerIPs() {
        // The inner join drops addresses whose uuid has no row in rs_players. An account with
        // several addresses gives several rows, and the whole table is loaded at once.
        List<String[]> list = new ArrayList<>();
        try (Connection c = getConnection();
             PreparedStatement ps = c.prepareStatement("SELECT i.uuid, p.name, i.ip FROM rs_player_ips i "
                     + "JOIN rs_players p ON p.uuid = i.uuid");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) list.add(new String[]{rs.getString(1), rs.getString(2), rs.getString(3)});
        } catch (SQLException e) {
            warn("loading player addresses", e);
        }
        return list;
    }

    // ── Alerts ──

    public boolean hasAlertEnabled(UUID uuid) {
        // False both when no row exists and when the stored choice is off; hasAlertSetting is what
        // tells those two apart.
        return count("SELECT COUNT(*) FROM rs_alert_settings WHERE uuid = ? AND enabled = 1", uuid.toString()) > 0;
    }

    /** True when the player's choice is stored, on or off. */
    public boolean hasAlertSetting(UUID uuid) {
        // Counts the row whatever its enabled value is.
        return count("SELECT COUNT(*) FROM rs_alert_settings WHERE uuid = ?", uuid.toString()) > 0;
    }

    public void saveAlertEnabled(UUID uuid, boolean enabled) {
        // upsertFlag always writes the enabled column, which has no default and is NOT NULL.
        upsertFlag("rs_alert_settings", uuid, "enabled", enabled);
    }

    /** Forgets the choice, so the next join with the permission starts from the default. */
    public void removeAlertEnabled(UUID uuid) {
        // Deleting a player that has no row is not an error; nothing changes.
        execute("removing alert state", "DELETE FROM rs_alert_settings WHERE uuid = ?", uuid.toString());
    }

    // ── Punishments ──

    /** Stores a timeout, ending any timeout of this player that is still flagged active. */
    public void applyTimeout(UUID uuid, String name, String appliedBy, long durationMs) {
        // Deactivating and inserting commit together, so after this call the new row is the only
        // active timeout. On failure the rollback leaves the earlier timeout active.
        try (Connection c = getConnection()) {
            c.setAutoCommit(false);
            try {
                try (PreparedStatement ps = c.prepareStatement("UPDATE rs_punishments SET active = 0 "
                        + "WHERE target_uuid = ? AND type = 'timeout' AND active = 1")) {
                    ps.setString(1, uuid.toString());
                    ps.executeUpdate();
                }
                insertPunishment(c, uuid, name, "timeout", appliedBy, durationMs);
                c.commit();
            } catch (SQLException e) {
                c.rollback();
                throw e;
            } finally {
                // Runs whether the commit or the rollback happened, so the connection is handed
                // back in autocommit mode.
                c.setAutoCommit(true);
            }
        } catch (SQLException e) {
            warn("applying a timeout to " + name, e);
        }
    }

    /** The timeout that is still running, or null. */
    public ReportPunishment getActiveTimeout(UUID uuid) {
        // Expired timeouts are filtered by time, not flipped to inactive. Example: applied_at 1000
        // and duration 60000 give an end of 61000, so at now 50000 the row is returned and at
        // 70000 it is not, though active stays 1.
        List<ReportPunishment> list = queryPunishments("SELECT " + PUNISHMENT_COLUMNS + " FROM rs_punishments "
                + "WHERE target_uuid = ? AND type = 'timeout' AND active = 1 AND applied_at + duration_ms > ? "
                + "ORDER BY applied_at DESC, id DESC LIMIT 1", uuid, System.currentTimeMillis());
        return list.isEmpty() ? null : list.get(0);
    }

    /** Stores a permanent block from reporting. */
    public void applyBlock(UUID uuid, String name, String appliedBy) {
        try (Connection c = getConnection()) {
            // Earlier blocks are not deactivated, so several active blocks can exist;
            // getBlockRecord picks the newest.
            insertPunishment(c, uuid, name, "block", appliedBy, 0);
        } catch (SQLException e) {
            warn("blocking " + name, e);
        }
    }

    /** Marks the player's blocks inactive; the rows stay for the history. */
    public void removeBlock(UUID uuid) {
        // Deactivates every active block of the player in one statement.
        execute("removing a block", "UPDATE rs_punishments SET active = 0 "
                + "WHERE target_uuid = ? AND type = 'block' AND active = 1", uuid.toString());
    }

    public boolean isReportBlocked(UUID uuid) {
        // Runs a query on each call; nothing is cached.
        return getBlockRecord(uuid) != null;
    }

    /** The newest active block, or null. */
    public ReportPunishment getBlockRecord(UUID uuid) {
        List<ReportPunishment> list = queryPunishments("SELECT " + PUNISHMENT_COLUMNS + " FROM rs_punishments "
                + "WHERE target_uuid = ? AND type = 'block' AND active = 1 "
                + "ORDER BY applied_at DESC, id DESC LIMIT 1", uuid, null);
        return list.isEmpty() ? null : list.get(0);
    }

    public int countPunishments(UUID uuid) {
        // Counts every row of the player, active or not, timeouts and blocks alike.
        return count("SELECT COUNT(*) FROM rs_punishments WHERE target_uuid = ?", uuid.toString());
    }

    /** Every timeout and block of the player, newest first. */
    public List<ReportPunishment> getPunishmentHistory(UUID uuid) {
        return queryPunishments("SELECT " + PUNISHMENT_COLUMNS + " FROM rs_punishments WHERE target_uuid = ? "
                + "ORDER BY applied_at DESC, id DESC", uuid, null);
    }

    /**
     * Takes the caller's connection so applyTimeout can run it inside its own transaction.
     * applied_at is taken from the clock here, not from the caller.
     */
    private void insertPunishment(Connection c, UUID uuid, String name, String type, String appliedBy,
                                  long durationMs) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("INSERT INTO rs_punishments (target_uuid, target_name, "
                + "type, applied_by, applied_at, duration_ms, active) VALUES (?, ?, ?, ?, ?, ?, 1)")) {
            ps.setString(1, uuid.toString());
            ps.setString(2, name);
            ps.setString(3, type);
            ps.setString(4, appliedBy);
            ps.setLong(5, System.currentTimeMillis());
            ps.setLong(6, durationMs);
            ps.executeUpdate();
        }
    }

    /**
     * Placeholder 1 is always the uuid. now is bound as placeholder 2 only when it is non-null, so
     * SQL with a second placeholder must get a non-null now.
     */
    private List<ReportPunishment> queryPunishments(String sql, UUID uuid, Long now) {
        List<ReportPunishment> list = new ArrayList<>();
        try (Connection c = getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, uuid.toString());
            if (now != null) ps.setLong(2, now);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    ReportPunishment p = new ReportPunishment();
                    p.setId(rs.getInt("id"));
                    p.setTargetUuid(rs.getString("target_uuid"));
                    p.setTargetName(rs.getString("target_name"));
                    p.setType(rs.getString("type"));
                    p.setAppliedBy(rs.getString("applied_by"));
                    p.setAppliedAt(rs.getLong("applied_at"));
                    p.setDurationMs(rs.getLong("duration_ms"));
                    p.setActive(rs.getBoolean("active"));
                    list.add(p);
                }
            }
        } catch (SQLException e) {
            warn("loading punishments", e);
        }
        return list;
    }

    // ── Suspicious players ──

    public boolean isSuspiciousDismissed(UUID uuid) {
        // No row for the player reads as not dismissed.
        return count("SELECT COUNT(*) FROM rs_suspicious WHERE uuid = ? AND dismissed = 1", uuid.toString()) > 0;
    }

    public void setSuspiciousDismissed(UUID uuid, boolean dismissed) {
        upsertFlag("rs_suspicious", uuid, "dismissed", dismissed);
    }

    public boolean isSuspiciousPriority(UUID uuid) {
        // No row for the player reads as not priority.
        return count("SELECT COUNT(*) FROM rs_suspicious WHERE uuid = ? AND priority = 1", uuid.toString()) > 0;
    }

    public void setSuspiciousPriority(UUID uuid, boolean priority) {
        upsertFlag("rs_suspicious", uuid, "priority", priority);
    }

    /**
     * Table and column are concatenated into SQL and only come from fixed literals. Example:
     * setSuspiciousPriority(u, true) inserts priority 1 with dismissed 0; a later
     * setSuspiciousDismissed(u, true) changes only dismissed, so the row ends with both set to 1.
     */
    private void upsertFlag(String table, UUID uuid, String column, boolean value) {
        // Only the named flag changes; any other keeps its stored value.
        String sql = "INSERT INTO " + table + " (uuid, " + column + ") VALUES (?, ?) " + (mysql
                ? "ON DUPLICATE KEY UPDATE " + column + " = VALUES(" + column + ")"
                : "ON CONFLICT(uuid) DO UPDATE SET " + column + " = excluded." + column);
        try (Connection c = getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, uuid.toString());
            ps.setBoolean(2, value);
            ps.executeUpdate();
        } catch (SQLException e) {
            warn("saving " + column + " of " + uuid, e);
        }
    }

    /** uuid.toString() → {dismissed, priority} for the given players that have a stored row. */
    public Map<String, boolean[]> getSuspiciousMetaBatch(Collection<UUID> uuids) {
        Map<String, boolean[]> map = new HashMap<>();
        // An empty collection returns at once, since "IN ()" is not valid SQL.
        if (uuids.isEmpty()) return map;
        StringBuilder sql = new StringBuilder("SELECT uuid, dismissed, priority FROM rs_suspicious WHERE uuid IN (");
        // One placeholder per UUID, e.g. three UUIDs give "IN (?, ?, ?)".
        for (int i = 0; i < uuids.size(); i++) sql.append(i == 0 ? "?" : ", ?");
        sql.append(")");
        try (Connection c = getConnection(); PreparedStatement ps = c.prepareStatement(sql.toString())) {
            int i = 1;
            // Binding follows the collection's iteration order, and the count must equal the size
            // used for the placeholders above.
            for (UUID uuid : uuids) ps.setString(i++, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Players without a stored row are absent from the map. A UUID repeated in the
                    // input still yields a single key.
                    map.put(rs.getString(1), new boolean[]{rs.getBoolean(2), rs.getBoolean(3)});
                }
            }
        } catch (SQLException e) {
            warn("loading suspicious flags", e);
        }
        return map;
    }

    // ── Helpers ──

    private String insertIgnore() {
        // The dialect's keyword for an insert that skips rows conflicting with a key.
        return mysql ? "INSERT IGNORE" : "INSERT OR IGNORE";
    }

    /**
     * The SQL must have exactly one string placeholder. An empty result or a database error both
     * give 0.
     */
    private int count(String sql, String param) {
        try (Connection c = getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, param);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getInt(1) : 0;
            }
        } catch (SQLException e) {
            warn("counting rows", e);
            return 0;
        }
    }

    /**
     * The SQL must have exactly one string placeholder. Errors are only logged, so the caller
     * cannot tell whether the statement ran.
     */
    private void execute(String what, String sql, String param) {
        try (Connection c = getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, param);
            ps.executeUpdate();
        } catch (SQLException e) {
            warn(what, e);
        }
    }
}
