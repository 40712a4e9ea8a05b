/*
 * Stores player homes in one homestar_homes table, backed by either MySQL or a local SQLite file
 * through a HikariCP pool. connect must run first: it picks the backend from config, builds the
 * pool and creates the table, and until then every query fails in getConnection. Loading all homes
 * runs on the caller's thread, while saves and deletes are queued on one daemon thread, so writes
 * run one at a time in the order they were submitted. Each write catches and logs its own errors,
 * so the futures it returns complete normally even when the SQL failed. close waits up to ten
 * seconds for queued writes and then shuts the pool.
 */
package org.vk.homestar.database

import com.zaxxer.hikari.HikariConfig
import com.zaxxer.hikari.HikariDataSource
import org.bukkit.Bukkit
import org.bukkit.Location
import org.vk.homestar.Homestar
import org.vk.homestar.models.Home
import java.io.File
import java.sql.Connection
import java.sql.ResultSet
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class DatabaseManager(private val plugin: Homestar) {

    /**
     * Null until connect builds the pool; getConnection and isConnected both depend on it.
     */
    private var dataSource: HikariDataSource? = null
    /**
     * Holds the uppercased config value, and every branch here only tests for MYSQL, so any other
     * value such as POSTGRES is stored as given but handled as SQLite.
     */
    var databaseType: String = "SQLITE"
        private set

    // Dedicated single daemon thread for database work, off the main server thread
    private val databaseExecutor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "HomeStar-Database").apply {
            // As a daemon, this thread does not keep the JVM alive if close is never called.
            isDaemon = true
        }
    }

    /**
     * On any failure it logs and rethrows, so the caller decides whether the plugin can go on
     * without storage.
     */
    fun connect() {
        val config = HikariConfig()

        // A missing key falls back to SQLITE, and "mysql" becomes "MYSQL".
        databaseType = plugin.config.getString("database.type")?.uppercase() ?: "SQLITE"

        try {
            if (databaseType == "MYSQL") {
                // MySQL Configuration
                val host = plugin.config.getString("database.mysql.host") ?: "localhost"
                val port = plugin.config.getInt("database.mysql.port", 3306)
                val database = plugin.config.getString("database.mysql.database") ?: "homestar"
                val username = plugin.config.getString("database.mysql.username") ?: "root"
                val password = plugin.config.getString("database.mysql.password") ?: ""

                config.jdbcUrl = "jdbc:mysql://$host:$port/$database?useSSL=false&autoReconnect=true"
                config.username = username
                config.password = password

                // MySQL specific optimizations
                config.addDataSourceProperty("cachePrepStmts", "true")
                // Each connection caches up to 250 prepared statements of up to 2048 characters of
                // SQL, which suits the repeated upsert and delete statements below.
                config.addDataSourceProperty("prepStmtCacheSize", "250")
                config.addDataSourceProperty("prepStmtCacheSqlLimit", "2048")
                config.addDataSourceProperty("useServerPrepStmts", "true")

                plugin.logger.info("Connecting to MySQL database at $host:$port/$database")
            } else {
                // SQLite Configuration
                val dataFolder = plugin.dataFolder
                // The SQLite driver cannot create a file in a folder that does not exist, so the
                // plugin folder has to exist before the URL is used.
                if (!dataFolder.exists()) {
                    dataFolder.mkdirs()
                }

                val dbFile = File(dataFolder, "database.db")
                config.jdbcUrl = "jdbc:sqlite:${dbFile.absolutePath}"
                config.driverClassName = "org.sqlite.JDBC"

                plugin.logger.info("Using SQLite database at ${dbFile.absolutePath}")
            }

            // Common HikariCP Settings
            config.maximumPoolSize = if (databaseType == "MYSQL")
                plugin.config.getInt("database.mysql.pool.max-size", 10)
            else 1

            // MySQL keeps 2 warm connections under a configured maximum of 10 by default. SQLite's
            // pool is fixed at exactly one connection, so the pool serializes all access to the
            // file and a second borrower waits up to connectionTimeout.
            config.minimumIdle = if (databaseType == "MYSQL") 2 else 1
            // This is read from the mysql pool section even under SQLite, with a default of 600000
            // ms (10 minutes); in the SQLite pool minimumIdle equals maximumPoolSize, so HikariCP
            // does not retire that connection for being idle.
            config.idleTimeout = plugin.config.getLong("database.mysql.pool.idle-timeout", 600000)
            config.connectionTimeout = 30000 // 30 seconds
            config.poolName = "HomeStarPool"
            // With autocommit on, each executeUpdate commits by itself and no method here spans a
            // transaction.
            config.isAutoCommit = true

            dataSource = HikariDataSource(config)
            // This must come after the pool is assigned, because createTables borrows its
            // connection through getConnection.
            createTables()

            plugin.logger.info("Database connection established successfully!")

        } catch (e: Exception) {
            plugin.logger.severe("Failed to connect to database: ${e.message}")
            throw e
        }
    }

    /**
     * IF NOT EXISTS lets this run on every startup. A table that already exists is never altered,
     * so a column added here won't appear in databases created earlier.
     */
    private fun createTables() {
        getConnection().use { conn ->
            conn.createStatement().use { stmt ->

                val createHomesTable = if (databaseType == "MYSQL") {
                    """
                    CREATE TABLE IF NOT EXISTS homestar_homes (
                        id VARCHAR(36) PRIMARY KEY,
                        owner VARCHAR(36) NOT NULL,
                        name VARCHAR(64) NOT NULL,
                        world VARCHAR(64) NOT NULL,
                        x DOUBLE NOT NULL,
                        y DOUBLE NOT NULL,
                        z DOUBLE NOT NULL,
                        yaw FLOAT NOT NULL,
                        pitch FLOAT NOT NULL,
                        is_public BOOLEAN DEFAULT FALSE,
                        is_favorite BOOLEAN DEFAULT FALSE,
                        created_at BIGINT NOT NULL,
                        INDEX idx_owner (owner),
                        INDEX idx_public (is_public)
                    ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4
                    """.trimIndent()
                } else {
                    """
                    CREATE TABLE IF NOT EXISTS homestar_homes (
                        id VARCHAR(36) PRIMARY KEY,
                        owner VARCHAR(36) NOT NULL,
                        name VARCHAR(64) NOT NULL,
                        world VARCHAR(64) NOT NULL,
                        x DOUBLE NOT NULL,
                        y DOUBLE NOT NULL,
                        z DOUBLE NOT NULL,
                        yaw FLOAT NOT NULL,
                        pitch FLOAT NOT NULL,
                        is_public BOOLEAN DEFAULT FALSE,
                        is_favorite BOOLEAN DEFAULT FALSE,
                        created_at BIGINT NOT NULL
                    )
                    """.trimIndent()
                }
                stmt.execute(createHomesTable)

                // Create indexes for SQLite (MySQL creates them in table definition)
                if (databaseType != "MYSQL") {
                    // If index creation fails, the table still works and lookups by owner or
                    // is_public just run without an index.
                    try {
                        stmt.execute("CREATE INDEX IF NOT EXISTS idx_owner ON homestar_homes(owner)")
                        stmt.execute("CREATE INDEX IF NOT EXISTS idx_public ON homestar_homes(is_public)")
                    } catch (e: Exception) {
                        // Index creation failures are ignored
                    }
                }
            }
        }
    }

    /**
     * Each call borrows a pooled connection that the caller must close to return it, and every
     * caller here does so with use; borrowing can block up to 30 seconds.
     */
    fun getConnection(): Connection {
        return dataSource?.connection ?: throw IllegalStateException("Database not initialized!")
    }

    /**
     * The executor is shut down first, so any later saveHome, deleteHome or clearPlayerData call
     * gets a RejectedExecutionException from runAsync instead of reaching a closed pool.
     */
    fun close() {
        try {
            // Writes still queued are finished before the pool closes.
            databaseExecutor.shutdown()
            databaseExecutor.awaitTermination(10, TimeUnit.SECONDS)
            dataSource?.close()
            plugin.logger.info("Database connection closed.")
        } catch (e: Exception) {
            plugin.logger.warning("Error closing database: ${e.message}")
        }
    }

    /**
     * False both before connect and after close.
     */
    fun isConnected(): Boolean {
        return dataSource?.isClosed == false
    }

    // ========== Home Operations ==========

    fun loadAllHomes(): List<Home> {
        // Runs synchronously on the caller's thread, not on the database executor. A row that
        // fails to map is skipped with a warning. If the query itself fails, the homes read so far
        // are returned, possibly none, and nothing is thrown.
        val homes = mutableListOf<Home>()
        try {
            getConnection().use { conn ->
                conn.prepareStatement("SELECT * FROM homestar_homes").use { stmt ->
                    val rs = stmt.executeQuery()

                    while (rs.next()) {
                        try {
                            homes.add(mapResultSetToHome(rs))
                        } catch (e: Exception) {
                            plugin.logger.warning("Failed to load home: ${e.message}")
                        }
                    }
                }
            }
        } catch (e: Exception) {
            plugin.logger.severe("Failed to load homes from database: ${e.message}")
        }
        return homes
    }

    /**
     * Upserts by id. On MySQL an existing row keeps its owner and created_at while the other
     * columns are overwritten; SQLite's INSERT OR REPLACE rewrites the whole row, so there all
     * twelve values come from the given home.
     */
    fun saveHome(home: Home): CompletableFuture<Void> {
        return CompletableFuture.runAsync({
            try {
                getConnection().use { conn ->
                    val sql = if (databaseType == "MYSQL") {
                        """
                        INSERT INTO homestar_homes (id, owner, name, world, x, y, z, yaw, pitch, is_public, is_favorite, created_at)
                        VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                        ON DUPLICATE KEY UPDATE
                            name = VALUES(name),
                            world = VALUES(world),
                            x = VALUES(x),
                            y = VALUES(y),
                            z = VALUES(z),
                            yaw = VALUES(yaw),
                            pitch = VALUES(pitch),
                            is_public = VALUES(is_public),
                            is_favorite = VALUES(is_favorite)
                        """.trimIndent()
                    } else {
                        """
                        INSERT OR REPLACE INTO homestar_homes (id, owner, name, world, x, y, z, yaw, pitch, is_public, is_favorite, created_at)
                        VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                        """.trimIndent()
                    }

                    // Parameter indexes 1 to 12 follow the column list, which is the same in both
                    // statements; for example, 8 is yaw, bound as a FLOAT.
                    conn.prepareStatement(sql).use { stmt ->
                        stmt.setString(1, home.id.toString())
                        stmt.setString(2, home.owner.toString())
                        stmt.setString(3, home.name)
                        // The world is stored by name, so a renamed or unloaded world makes
                        // mapResultSetToHome place the home in its fallback world on the next
                        // load.
                        stmt.setString(4, home.location.world.name)
                        stmt.setDouble(5, home.location.x)
                        stmt.setDouble(6, home.location.y)
                        stmt.setDouble(7, home.location.z)
                        stmt.setFloat(8, home.location.yaw)
                        stmt.setFloat(9, home.location.pitch)
                        stmt.setBoolean(10, home.isPublic)
                        stmt.setBoolean(11, home.isFavorite)
                        stmt.setLong(12, home.createdAt)
                        stmt.executeUpdate()
                    }
                }
            } catch (e: Exception) {
                plugin.logger.severe("Failed to save home '${home.name}': ${e.message}")
            }
        }, databaseExecutor)
    }

    /**
     * Deleting an id that isn't stored changes zero rows and is not an error. This shares the
     * single executor with saveHome, so a delete queued after a save of the same home runs after
     * that save.
     */
    fun deleteHome(id: UUID): CompletableFuture<Void> {
        return CompletableFuture.runAsync({
            try {
                getConnection().use { conn ->
                    conn.prepareStatement("DELETE FROM homestar_homes WHERE id = ?").use { stmt ->
                        stmt.setString(1, id.toString())
                        stmt.executeUpdate()
                    }
                }
            } catch (e: Exception) {
                plugin.logger.severe("Failed to delete home: ${e.message}")
            }
        }, databaseExecutor)
    }

    /**
     * Removes every home whose owner matches in one statement; an owner with no homes changes zero
     * rows and is not an error.
     */
    fun clearPlayerData(playerUUID: UUID): CompletableFuture<Void> {
        return CompletableFuture.runAsync({
            try {
                getConnection().use { conn ->
                    conn.prepareStatement("DELETE FROM homestar_homes WHERE owner = ?").use { stmt ->
                        stmt.setString(1, playerUUID.toString())
                        stmt.executeUpdate()
                    }
                }
            } catch (e: Exception) {
                plugin.logger.severe("Failed to clear player data: ${e.message}")
            }
        }, databaseExecutor)
    }

    /**
     * Columns are read by name, so their order in the table doesn't matter. UUID.fromString throws
     * on a malformed id or owner, and loadAllHomes catches that for each row.
     */
    private fun mapResultSetToHome(rs: ResultSet): Home {
        val id = UUID.fromString(rs.getString("id"))
        val owner = UUID.fromString(rs.getString("owner"))
        val name = rs.getString("name")
        val worldName = rs.getString("world")
        // Fall back to the first loaded world when the stored one is missing
        val world = Bukkit.getWorld(worldName) ?: Bukkit.getWorlds().firstOrNull()
        ?: throw IllegalStateException("No worlds available")
        // By here world is never null: a home whose world is gone keeps its coordinates in the
        // first loaded world, and with no worlds loaded the throw above makes loadAllHomes drop
        // the row.
        val x = rs.getDouble("x")
        val y = rs.getDouble("y")
        val z = rs.getDouble("z")
        val yaw = rs.getFloat("yaw")
        val pitch = rs.getFloat("pitch")
        val isPublic = rs.getBoolean("is_public")
        val isFavorite = rs.getBoolean("is_favorite")
        val createdAt = rs.getLong("created_at")

        val location = Location(world, x, y, z, yaw, pitch)

        // The Home carries the resolved Location and not the stored name, so after a fallback any
        // later saveHome writes the fallback world's name over the original.
        return Home(id, owner, name, location, isPublic, isFavorite, createdAt)
    }
}
