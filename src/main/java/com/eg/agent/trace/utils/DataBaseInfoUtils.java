/*
 * Builds a table describing the database behind a JDBC connection: where it runs, which port it
 * uses, which database it is, and which driver talks to it. getDbInfo reads the URL, driver name
 * and driver version from the connection's metadata by reflection. It picks a parser by the URL's
 * prefix and then adds the driver details to the table that parser returns. The parsers share no
 * state: each starts from vendor defaults, overwrites them with what it can split out of the URL,
 * and stores strings under SERVERTYPE, SERVERNAME, PORTNUMBER and DATABASENAME. Most of them
 * replace an empty or "localhost" host with the local host name, and getDbInfo logs and absorbs
 * any exception a parser throws.
 */
package com.eg.agent.trace.utils;

import com.eg.btm.Log;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Static helpers only; no field holds mutable state, so calls from different threads do not share
 * data.
 */
public class DataBaseInfoUtils {
    /**
     * Keys for the upper-cased property part of a WebLogic DB2 URL, matched by getWeblogicDb2Info.
     * The trailing "=" keeps "DATABASE=" from matching inside "DATABASENAME=", because there
     * "DATABASE" is followed by "N".
     */
    private static final String PORT_NUMBER_KEY = "PORTNUMBER=";
    private static final String SERVER_NAME_KEY = "SERVERNAME=";
    private static final String DATABASE_KEY = "DATABASE=";
    private static final String DATABASE_NAME_KEY = "DATABASENAME=";
    private static final String LOCATION_NAME_KEY = "LOCATIONNAME=";
    private static final String ALTERNATE_SERVERS_KEY = "ALTERNATESERVERS=";

    /**
     * Keys under which getDbInfo adds driver details next to the fields a parser produced.
     */
    private static final String DRIVER_NAME_KEY = "DRIVER_NAME";
    private static final String DRIVER_VERSION_KEY = "DRIVER_VERSION";
    private static final String JDBC_URL_KEY = "JDBC_URL";

    /**
     * Returns an empty table when the URL cannot be read, which includes a null connection: the
     * resulting NullPointerException is caught below as a Throwable. Otherwise the result is
     * whatever table the chosen parser built, plus the two driver keys.
     */
    public static Hashtable<String, String> getDbInfo(Object connection) {
        Hashtable dbHashtable = new Hashtable();

        try {
            String url = null;
            String productName = "UnKnown";
            String driverName = null;
            String driverVersion = null;
            try {
                // The connection is accessed reflectively so that no JDBC driver classes are linked directly
                Method md = connection.getClass().getMethod("getMetaData");
                // setAccessible(true) lets invoke succeed when the driver's concrete class is not
                // public, even though the method it implements is public.
                md.setAccessible(true);
                Object databaseMetaData = md.invoke(connection, TraceUtils.NO_ARGS);
                if (databaseMetaData != null) {
                    md = databaseMetaData.getClass().getMethod("getURL");
                    md.setAccessible(true);
                    // A null result here throws on toString, which lands in the catch below and
                    // leaves url null. A failure while reading the driver name or version after
                    // this line keeps the URL, so parsing still runs and those values fall back to
                    // "-".
                    url = md.invoke(databaseMetaData, TraceUtils.NO_ARGS).toString();
                    md = databaseMetaData.getClass().getMethod("getDriverName");
                    md.setAccessible(true);
                    driverName = md.invoke(databaseMetaData, TraceUtils.NO_ARGS).toString();
                    md = databaseMetaData.getClass().getMethod("getDriverVersion");
                    md.setAccessible(true);
                    driverVersion = md.invoke(databaseMetaData, TraceUtils.NO_ARGS).toString();
                }
            } catch (Throwable t) {
                // Catching Throwable also covers reflection errors and linkage errors from the
                // driver, so metadata failures never leave this method.
                Log.AgentLogger.warn("Could not find DB information due to the following error {}", t);
            }
            // With no URL, no parser can run, so the empty table goes back without the driver
            // keys.
            if (url == null) {
                return dbHashtable;
            }

            if (!url.startsWith("jdbc:sqlserver:") && !url.startsWith("jdbc:jtds:sqlserver:") && !url.startsWith("jdbc:jtds:sybase:") && !url.startsWith("jdbc:microsoft:sqlserver:")) {
                if (url.startsWith("jdbc:oracle:")) {
                    productName = "Oracle";
                    dbHashtable = getOracleInfo(url);
                } else if (!url.startsWith("jdbc:mysql:") && !url.startsWith("jdbc:mariadb")) {
                    if (url.startsWith("jdbc:db2:")) {
                        productName = "DB2";
                        dbHashtable = getDb2Info(url);
                    } else if (url.startsWith("jdbc:weblogic:db2:")) {
                        productName = "DB2";
                        dbHashtable = getWeblogicDb2Info(url);
                    } else if (url.startsWith("jdbc:hsqldb:")) {
                        productName = "HSQL";
                        dbHashtable = getHsqlDbInfo(url);
                    } else if (url.startsWith("jdbc:informix-sqli:")) {
                        productName = "Informix Dynamic Server";
                        dbHashtable = getInformixInfo(url);
                    } else if (url.startsWith("jdbc:postgresql:")) {
                        productName = "PostgreSQL";
                        dbHashtable = getPostgreSqlInfo(url);

                    } else {
                        // productName is used only in the log line below; the table carries the
                        // parser's own SERVERTYPE string.
                        productName = "UNKnown";
                        dbHashtable = getUnknownDbInfo(url);
                    }
                } else {
                    productName = "MySQL";
                    dbHashtable = getMySqlInfo(url);
                }
            } else {
                productName = "Microsoft SQL Server";
                dbHashtable = getSqlServerInfo(url);
            }
            // Hashtable rejects null values, so both driver fields need a non-null placeholder
            // before they are stored.
            if (driverName == null) {
                driverName = "-";
            }
            if (driverVersion == null)
                driverVersion = "-";
            dbHashtable.put(DRIVER_NAME_KEY, driverName);
            dbHashtable.put(DRIVER_VERSION_KEY, driverVersion);

            Log.AgentLogger.info("DataBaseUtils.getDBInfo : {} ProductName : {}",url,productName);

            Log.Log.debug(" Database Details - JDBC URL : {} " +
                    "Driver Name & Version : {} {} " +
                    "DB Server Details : {} ", url, driverName, driverVersion,  dbHashtable);

        } catch (Exception e) {
            // If a parser throws, dbHashtable still refers to the empty table created at the
            // start, and that table is returned.
            Log.Log.error("[Exception Occured in DataBaseUtils - getDBInfo] {}", e);
        }

        Log.AgentLogger.info("DataBaseUtils.getDBInfo : {} ",dbHashtable);


        return dbHashtable;
    }

    /**
     * Ignores the URL and fills each of the four standard keys with "-", so consumers see the same
     * keys as for a recognised vendor.
     */
    private static Hashtable<String, String> getUnknownDbInfo(String url) {
        try {
            Hashtable dbHashtable = new Hashtable();

            dbHashtable.put("SERVERTYPE", "-");
            dbHashtable.put("DATABASENAME", "-");
            dbHashtable.put("SERVERNAME", "-");
            dbHashtable.put("PORTNUMBER", "-");


            return dbHashtable;
        } catch (DataBaseInfoException e) {
            return null;
        }
    }

    private static Hashtable<String, String> getInformixInfo(String url) {
        Hashtable dbHashtable = new Hashtable();
        dbHashtable.put("SERVERTYPE", "Informix_server");
        String serverName = null;
        String portNumber = null;
        String database = null;
        String subUrl = null;
        String defaultPort = "1526";
        int index = 0;
        int length = 0;
        // For the example above this leaves "dbhost:1526/stores:INFORMIXSERVER=ol_srv;user=x";
        // cutting at the first ";" then drops the properties.
        subUrl = url.substring(url.indexOf("://") + 3);
        index = subUrl.indexOf(";");
        if (index > 0) {
            subUrl = subUrl.substring(0, index);
        }

        // The URL must contain ":INFORMIXSERVER". Without it, indexOf returns -1, substring
        // throws, and getDbInfo's catch handles the failure. In the example, INFORMIXSERVER
        // becomes "ol_srv" and subUrl becomes "dbhost:1526/stores".
        String temp = subUrl.substring(subUrl.indexOf("INFORMIXSERVER"));
        String INFORMIXSERVER = temp.substring(temp.indexOf("=") + 1);
        subUrl = subUrl.substring(0, subUrl.indexOf(":INFORMIXSERVER"));
        // Example: "/" sits at 11, so database becomes "stores" and subUrl becomes "dbhost:1526".
        // Anything after a further ":" in the database part is cut off, and with no "/" the
        // database is "-".
        index = subUrl.indexOf("/");
        if (index > 0) {
            database = subUrl.substring(index + 1);
            subUrl = subUrl.substring(0, index);
            index = database.indexOf(":");
            if (index > 0) {
                database = database.substring(0, index);
            }
        } else {
            database = "-";
        }

        boolean portFound = false;
        // The text after the last colon is taken as the port. It is accepted if it is numeric or
        // equals the INFORMIXSERVER name, and only then does portFound let the host drop that
        // suffix. An empty or non-numeric value falls back to 1526.
        index = subUrl.lastIndexOf(":");
        if (index > 0) {
            portNumber = subUrl.substring(index + 1);
            if (portNumber == null || portNumber.length() <= 0) {
                portNumber = defaultPort;
            } else if (portNumber.equals(INFORMIXSERVER)) {
                portFound = true;
            } else {
                try {
                    Integer.parseInt(portNumber);
                    portFound = true;
                } catch (NumberFormatException e) {
                    portNumber = defaultPort;
                }
            }
        } else {
            portNumber = defaultPort;
        }

        // A "::" marks an IPv6 literal. In bracketed form, "[::1]:1526" keeps "[::1]" with its
        // brackets. Without brackets, the last colon segment is dropped only if it was accepted as
        // the port.
        index = subUrl.indexOf("::");
        if (index > 0) {
            if (subUrl.startsWith("[")) {
                index = subUrl.indexOf("]");
                if (index > 0) {
                    serverName = subUrl.substring(0, index + 1);
                }
            } else if (portFound) {
                serverName = subUrl.substring(0, subUrl.lastIndexOf(":"));
            } else {
                serverName = subUrl;
            }
        } else if (portFound) {
            serverName = subUrl.substring(0, subUrl.lastIndexOf(":"));
        } else {
            serverName = subUrl;
        }

        // A host made only of blanks, as in "://:1526/db", becomes the loopback address.
        if (serverName != null && serverName.trim().length() == 0) {
            serverName = "127.0.0.1";
        }

        dbHashtable.put("DATABASENAME", database);
        dbHashtable.put("SERVERNAME", serverName);
        dbHashtable.put("PORTNUMBER", portNumber);
        dbHashtable.put("INFORMIXSERVER", INFORMIXSERVER);

        return dbHashtable;
    }

    private static Hashtable getWeblogicDb2Info(String url) {
        try {
            Hashtable dbHashtable = new Hashtable();
            String serverType = "-";
            String hosts = "-";
            String port = "-";
            String database = "-";

            String defaultport = null;


            String parameters = null;

            boolean portAvailable = false;
            int index = 0;

            // The prefix before "://" sets the server type and the 50000 default port. The
            // remainder, trimmed, becomes "host:port;parameters".
            index = url.indexOf("://");
            if (index > 0) {
                String prefix = url.substring(0, index);
                url = url.substring(url.indexOf("://") + 3).trim();
                if (prefix != null && prefix.startsWith("jdbc:weblogic:db2")) {
                    serverType = "IBM_Db2_server";
                    defaultport = "50000";
                }

                index = url.indexOf(";");
                if (index >= 0) {
                    parameters = url.substring(index + 1);
                    url = url.substring(0, index);
                    int size = 0;
                    if (url != null && url.length() > 0) {
                        // A bare ":50001" means a port on localhost. An empty address means
                        // localhost on the default port.
                        if (url.startsWith(":")) {
                            hosts = "localhost";
                            port = url.substring(1);
                        } else {
                            portAvailable = true;
                        }
                    } else {
                        hosts = "localhost";
                        port = defaultport;
                    }

                    // Bracketed IPv6 example: "[fe80::1]:50001" gives hosts "[fe80::1]" and port
                    // "50001". The colon is taken as a port separator only if it lies after the
                    // "]". Otherwise the default port stays.
                    if (portAvailable) {
                        size = url.indexOf("]");
                        if (size > 0) {
                            hosts = url.substring(0, size + 1);
                            port = defaultport;
                            index = url.lastIndexOf(":");
                            if (index > size) {
                                port = url.substring(index + 1);
                            }
                        } else {
                            hosts = "localhost";
                            port = defaultport;
                            index = url.lastIndexOf(":");
                            if (index > 0) {
                                hosts = url.substring(0, index);
                                port = url.substring(index + 1);
                            } else {
                                hosts = url;
                            }
                        }
                    }


                    if (parameters != null && parameters.length() > 0) {
                        // Upper-casing makes the key lookups case-insensitive, but it also means
                        // database and server names read from parameters are stored in upper case.
                        String tempString = parameters.toUpperCase();
                        String alternateServers = null;
                        String tempUrl = tempString;
                        String remainingUrl = null;
                        index = tempString.indexOf("ALTERNATESERVERS=");
                        // Only an ALTERNATESERVERS= that does not start the parameter string is
                        // removed. Example:
                        // "DATABASENAME=SAMPLE;ALTERNATESERVERS=(H2:50000);LOGINTIMEOUT=5" has "("
                        // at 17 and ")" at 26 within the cut. That leaves tempUrl
                        // "DATABASENAME=SAMPLE;LOGINTIMEOUT=5".
                        if (index > 0) {
                            alternateServers = tempString.substring(index);
                            int openingBraceIndex = alternateServers.indexOf("(");
                            int closingBraceIndex = alternateServers.indexOf(")");
                            remainingUrl = alternateServers.substring(closingBraceIndex + 1).trim();
                            if (remainingUrl != null && remainingUrl.startsWith(";")) {
                                remainingUrl = remainingUrl.substring(1);
                            }

                            if (openingBraceIndex > 0 && closingBraceIndex > 0 && closingBraceIndex > openingBraceIndex) {
                                alternateServers = alternateServers.substring(openingBraceIndex + 1, closingBraceIndex);
                            }

                            // The alternate server list is cut out so its entries do not match the keys below
                            tempUrl = tempString.substring(0, index);
                            if (remainingUrl != null && remainingUrl.trim().length() > 0) {
                                tempUrl = tempUrl + remainingUrl;
                            }
                        }

                        boolean locationnameFound = false;
                        // LOCATIONNAME= takes priority: when present, DATABASENAME= and DATABASE=
                        // are not consulted. Its value runs to the next ";" or to the end of the
                        // string.
                        index = tempUrl.indexOf(LOCATION_NAME_KEY);
                        if (index >= 0) {
                            locationnameFound = true;
                            remainingUrl = tempUrl.substring(index + LOCATION_NAME_KEY.length());
                            index = remainingUrl.indexOf(";");
                            if (index > 0) {
                                database = remainingUrl.substring(0, index);
                            } else {
                                database = remainingUrl;
                            }
                        }

                        boolean dbnameFound = false;
                        boolean dbFound = false;
                        if (!locationnameFound) {
                            index = tempUrl.indexOf(DATABASE_NAME_KEY);
                            int index2 = tempUrl.indexOf(DATABASE_KEY);
                            // When both keys appear, the one found later in the string wins.
                            // Example: in "DATABASE=A;DATABASENAME=B", DATABASENAME= is at 11 and
                            // DATABASE= at 0, so the database is "B".
                            if (index >= 0 && index2 >= 0) {
                                if (index > index2) {
                                    dbnameFound = true;
                                } else {
                                    dbFound = true;
                                }
                            } else if (index >= 0) {
                                dbnameFound = true;
                            } else if (index2 >= 0) {
                                dbFound = true;
                            }

                            if (dbnameFound) {
                                remainingUrl = tempUrl.substring(index + DATABASE_NAME_KEY.length());
                                index = remainingUrl.indexOf(";");
                                if (index > 0) {
                                    remainingUrl = remainingUrl.substring(0, index);
                                }

                                database = remainingUrl;
                            } else if (dbFound) {
                                remainingUrl = tempUrl.substring(index2 + DATABASE_KEY.length());
                                index = remainingUrl.indexOf(";");
                                if (index > 0) {
                                    remainingUrl = remainingUrl.substring(0, index);
                                }

                                database = remainingUrl;
                            }
                        }

                        // SERVERNAME= overrides the host only when a ";" follows its value, so a
                        // SERVERNAME= that is the last parameter with no trailing ";" leaves the
                        // address host in place.
                        index = tempUrl.indexOf(SERVER_NAME_KEY);
                        if (index >= 0) {
                            remainingUrl = tempUrl.substring(index + SERVER_NAME_KEY.length());
                            index = remainingUrl.indexOf(";");
                            if (index > 0) {
                                hosts = remainingUrl.substring(0, index);
                            }
                        }

                        index = tempUrl.indexOf(PORT_NUMBER_KEY);
                        // PORTNUMBER= must not start the parameter string and must be followed by
                        // ";" to replace the port taken from the address.
                        if (index > 0) {
                            remainingUrl = tempUrl.substring(index + PORT_NUMBER_KEY.length());
                            index = remainingUrl.indexOf(";");
                            if (index > 0) {
                                port = remainingUrl.substring(0, index);
                            }
                        }


                    }
                }
            }
            // Each field holds either a parsed value, a default, or "-".
            dbHashtable.put("SERVERTYPE", serverType);
            dbHashtable.put("SERVERNAME", hosts);
            dbHashtable.put("PORTNUMBER", port);
            dbHashtable.put("DATABASENAME", database);

            Log.AgentLogger.info("DataBaseUtils - getWeblogicDB2Info :" + dbHashtable);

            return dbHashtable;
        } catch (DataBaseInfoException e) {
            return null;
        }
    }

    private static Hashtable getPostgreSqlInfo(String url) {
        Hashtable dbHashtable = new Hashtable();
        dbHashtable.put("SERVERTYPE", "PostgreSQL");
        int length = 0;
        if (length != 3) {
            int index = -1;
            // Query parameters are cut off first so that a "/" or ":" inside them cannot be taken
            // for a separator.
            index = url.indexOf("?");
            if (index > 0) {
                url = url.substring(0, index);
            }

            Log.AgentLogger.info("getPostgreSQLDBInfo - INPUT : {} ", url);
            String serverName = "127.0.0.1";
            String portNumber = "5432";
            String database = null;
            String prefix = "jdbc:postgresql:";
            int prefixlen = prefix.length();
            if (url.startsWith(prefix)) {
                url = url.substring(prefixlen);
            }

            String tempUrl = url;
            // Example: "//db.local:5433/orders" splits at the last "/" (position 15) into database
            // "orders" and address "//db.local:5433". A bare "orders" contains no "/", so the
            // whole string is the database and the host defaults apply.
            index = tempUrl.lastIndexOf("/");
            database = tempUrl;
            boolean isDBNameSeparated = false;
            if (index > 0) {
                database = tempUrl.substring(index + 1);
                tempUrl = tempUrl.substring(0, index);
                isDBNameSeparated = true;
            }

            if (isDBNameSeparated) {
                boolean ipv6format = false;
                // For IPv6 the brackets are dropped: "//[::1]:5433" gives server "::1" and port
                // "5433". The port is read only when "]:" is present.
                if (tempUrl.startsWith("//[")) {
                    ipv6format = true;
                }

                if (ipv6format) {
                    int port_ipv6 = tempUrl.indexOf("]");
                    int port_ipv6sep = tempUrl.indexOf("]:");
                    if (port_ipv6 > 0) {
                        serverName = tempUrl.substring(tempUrl.indexOf("[") + 1, port_ipv6);
                    }

                    if (port_ipv6sep > 0) {
                        portNumber = tempUrl.substring(port_ipv6sep + 2);
                    }
                } else {
                    // Example: "//db.local:5433" splits at the first colon into "//db.local" and
                    // "5433"; the leading "//" is then stripped from the host.
                    index = tempUrl.indexOf(":");
                    if (index > 0) {
                        portNumber = tempUrl.substring(index + 1);
                        serverName = tempUrl.substring(0, index);
                    } else {
                        serverName = tempUrl;
                    }

                    if (serverName.startsWith("//")) {
                        serverName = serverName.substring(2);
                    }
                }
            }

            if (serverName == null || serverName.equals("") || serverName.equalsIgnoreCase("localhost") || serverName.equalsIgnoreCase("127.0.0.1")) {
                serverName = "127.0.0.1";

                try {
                    serverName = InetAddress.getLocalHost().getHostName();
                } catch (Exception e) {
                }
            }

            dbHashtable.put("DATABASENAME", database);
            dbHashtable.put("SERVERNAME", serverName);
            dbHashtable.put("PORTNUMBER", portNumber);
        }

        Log.AgentLogger.info("DataBaseUtils - getPostgreSQLDBInfo : {}", dbHashtable);
        return dbHashtable;
    }

    /**
     * Reads HyperSQL URLs. In-process modes ("mem", "file", "res", ".") store "hsqldb" as the
     * server and the mode name as the port. Server modes ("hsql", "hsqls", "http", "https") store
     * a host and port. Any exception is logged, and the table keeps whatever was stored so far.
     */
    private static Hashtable getHsqlDbInfo(String jdbcUrl) {
        Hashtable dbHashtable = new Hashtable();
        dbHashtable.put("SERVERTYPE", "HyperSQL");

        try {
            int index = -1;
            // Properties after ";" are removed so they add no ":"-separated tokens.
            index = jdbcUrl.indexOf(";");
            if (index > 0) {
                jdbcUrl = jdbcUrl.substring(0, index);
            }

            StringTokenizer st = new StringTokenizer(jdbcUrl, ":");
            // More than three tokens are required. "jdbc:hsqldb:mem:testdb" has four, with "mem"
            // as the third, and gives database "testdb". "jdbc:hsqldb:mem" has only three, so only
            // SERVERTYPE is stored.
            if (st.countTokens() > 3) {
                st.nextToken();
                st.nextToken();
                String serverType = st.nextToken();
                if (serverType.equals("mem") || serverType.equals(".") || serverType.equals("file") || serverType.equals("res")) {
                    String tempString = jdbcUrl.substring(jdbcUrl.indexOf(serverType));
                    index = tempString.indexOf(":");
                    String databasename = tempString.substring(index + 1);
                    dbHashtable.put("SERVERNAME", "hsqldb");
                    dbHashtable.put("PORTNUMBER", serverType);
                    dbHashtable.put("DATABASENAME", databasename);
                }

                String portnumber = null;
                if (serverType.startsWith("hsql") || serverType.startsWith("http")) {
                    String tempString = jdbcUrl.substring(jdbcUrl.indexOf(serverType));
                    index = tempString.indexOf("//");
                    if (index > 0) {
                        tempString = tempString.substring(index + 2);
                        index = tempString.lastIndexOf("/");
                        if (index > 0) {
                            String databasename = tempString.substring(index + 1);
                            tempString = tempString.substring(0, index);
                            dbHashtable.put("DATABASENAME", databasename);
                        }

                        index = tempString.lastIndexOf(":");
                        // Default ports depend on the scheme: 9001 for hsql and hsqls, 443 for
                        // https, and 80 for http. An explicit ":port" after the host replaces the
                        // default.
                        portnumber = "9001";
                        if (serverType.startsWith("https")) {
                            portnumber = "443";
                        } else if (serverType.startsWith("http")) {
                            portnumber = "80";
                        }

                        String hostname = null;
                        if (index > 0) {
                            portnumber = tempString.substring(index + 1);
                            hostname = tempString.substring(0, index);
                        } else {
                            hostname = tempString;
                        }

                        if (hostname == null || hostname.equals("") || hostname.equalsIgnoreCase("localhost")) {
                            hostname = "127.0.0.1";

                            try {
                                hostname = InetAddress.getLocalHost().getHostName();
                            } catch (Exception e) {
                            }
                        }

                        dbHashtable.put("PORTNUMBER", portnumber);
                        dbHashtable.put("SERVERNAME", hostname);
                    }
                }
            }
        } catch (Exception e) {
            Log.AgentLogger.error("[Exception Occured in DataBaseUtils - getHSQLDBInfo] {} ", e);
        }

        return dbHashtable;
    }

    /**
     * Parses "jdbc:db2:" URLs into host, port and database, starting from localhost, 50000 and
     * "Default*". Any exception is logged and yields the empty table, because the keys are stored
     * only at the end.
     */
    private static Hashtable getDb2Info(String url) {
        Hashtable dbHashtable = new Hashtable();
        String serverType = "IBM_Db2_server";
        String database = "Default*";
        String hosts = "localhost";
        String port = "50000";

        try {
            if (url != null) {
                if (url.startsWith("jdbc:db2:")) {
                    String tempUrl = url.substring(url.indexOf(":db2:") + 5);
                    int index = tempUrl.lastIndexOf("/");
                    if (index > 1) {
                        database = tempUrl.substring(index + 1);
                        tempUrl = tempUrl.substring(0, index);
                        if (database != null && database.indexOf(";") > -1) {
                            database = database.substring(0, database.indexOf(";"));
                        }
                    }

                    if (database.length() == 0) {
                        database = "Default*";
                    }

                    // Without "//" the URL is the local-catalog form: "jdbc:db2:SAMPLE" gives
                    // database "SAMPLE" on localhost:50000.
                    if (tempUrl != null && tempUrl.startsWith("//")) {
                        tempUrl = tempUrl.substring(2);
                        // A bracketed IPv6 host keeps its brackets. A port is read only when a ":"
                        // directly follows the "]".
                        if (tempUrl.indexOf("]") > 0) {
                            hosts = tempUrl.substring(0, tempUrl.indexOf("]") + 1);
                            tempUrl = tempUrl.substring(tempUrl.indexOf("]") + 1);
                            if (tempUrl.startsWith(":")) {
                                port = tempUrl.substring(1);
                            }
                        } else {
                            index = tempUrl.indexOf(":");
                            if (index > 0) {
                                port = tempUrl.substring(index + 1);
                                hosts = tempUrl.substring(0, index);
                            } else if (tempUrl != null && tempUrl.length() > 0) {
                                hosts = tempUrl;
                            }
                        }
                    } else {
                        database = tempUrl;
                        if (database != null && database.indexOf(";") > -1) {
                            database = database.substring(0, database.indexOf(";"));
                        }
                    }

                    dbHashtable.put("SERVERTYPE", serverType);
                    dbHashtable.put("SERVERNAME", hosts);
                    dbHashtable.put("PORTNUMBER", port);
                    dbHashtable.put("DATABASENAME", database);
                }
            }
        } catch (Exception e) {
            Log.AgentLogger.error("[Exception Occured in DataBaseUtils - getDB2info] {} ", e);
        }

        return dbHashtable;
    }

    private static Hashtable getSqlServerInfo(String url) {
        Hashtable dbHashtable = new Hashtable();

        try {
            if (!url.startsWith("jdbc:sqlserver://") && !url.startsWith("jdbc:microsoft:sqlserver://")) {
                if (url.startsWith("jdbc:jtds:sqlserver://") || url.startsWith("jdbc:jtds:sybase://")) {
                    String serverTemp = "MS_sql_server";
                    String hostTemp = "localhost";
                    String portTemp = "1433";
                    String databaseTemp = "Default*";
                    int index = -1;
                    String subUrl = null;
                    String remaining = null;
                    HashMap pMap = null;
                    StringTokenizer stk = null;
                    String token = null;
                    String key = null;
                    String value = null;
                    String tempString = url;
                    index = url.indexOf("://");
                    if (index > 0) {
                        subUrl = url.substring(index + 3);
                        remaining = url.substring(0, index);
                        if (remaining.indexOf(":sqlserver") > 0) {
                            serverTemp = "MS_sql_server";
                        } else if (remaining.indexOf(":sybase") > 0) {
                            serverTemp = "Sybase_server";
                        }

                        if (subUrl.indexOf(";") > -1) {
                            index = subUrl.indexOf(";");
                            remaining = subUrl.substring(index + 1);
                            subUrl = subUrl.substring(0, index);
                            pMap = new HashMap();
                            if (remaining != null) {
                                stk = new StringTokenizer(remaining, ";");

                                // Each ";"-separated "key=value" token is stored with a
                                // lower-cased key, so property names match regardless of case. A
                                // key is cut at any backslash, and tokens without "=" after their
                                // first character are skipped.
                                while (stk.hasMoreTokens()) {
                                    token = stk.nextToken();
                                    if (token != null && token.indexOf("=") > 0) {
                                        key = token.substring(0, token.indexOf("="));
                                        if (key.indexOf("\\") > -1) {
                                            key = key.substring(0, key.indexOf("\\"));
                                        }

                                        value = token.substring(token.indexOf("=") + 1);
                                        pMap.put(key.toLowerCase(), value);
                                    }
                                }
                            }

                            // Properties are applied first, and the address parsed below
                            // overwrites them. In jTDS URLs the host, port and path database
                            // therefore win over the servername, port and databasename properties.
                            if (pMap.containsKey("databasename")) {
                                databaseTemp = (String) pMap.get("databasename");
                            }

                            if (pMap.containsKey("servername")) {
                                hostTemp = (String) pMap.get("servername");
                            }

                            if (pMap.containsKey("port")) {
                                portTemp = (String) pMap.get("port");
                            }
                        }

                        index = subUrl.lastIndexOf("/");
                        // A path starting with "/" ("/sales") sets only the database; host and
                        // port keep their defaults or property values.
                        if (index == 0) {
                            databaseTemp = subUrl.substring(index + 1);
                        } else if (index > 0) {
                            databaseTemp = subUrl.substring(index + 1);
                            remaining = subUrl.substring(0, index);
                            boolean portFound = false;
                            int bracket = remaining.indexOf("]");
                            // A "]" means a bracketed IPv6 host such as "[::1]:1444". portFound
                            // here only marks that the host was already taken, so the remaining
                            // ":1444" supplies just the port.
                            if (bracket > -1) {
                                hostTemp = remaining.substring(0, bracket + 1);
                                remaining = remaining.substring(bracket + 1);
                                portFound = true;
                            }

                            int colon = remaining.indexOf(":");
                            if (colon > -1) {
                                portTemp = remaining.substring(colon + 1);
                                remaining = remaining.substring(0, colon);
                            }

                            if (!portFound) {
                                if (remaining.indexOf("/") > 0) {
                                    hostTemp = remaining.substring(0, remaining.indexOf("/"));
                                } else if (remaining != null && remaining.length() > 0) {
                                    hostTemp = remaining;
                                }
                            }
                        } else if (index == -1) {
                            boolean portFound = false;
                            int bracket = subUrl.indexOf("]");
                            if (bracket > -1) {
                                hostTemp = subUrl.substring(0, bracket + 1);
                                subUrl = subUrl.substring(bracket + 1);
                                portFound = true;
                            }

                            int colon = subUrl.indexOf(":");
                            if (colon > -1) {
                                portTemp = subUrl.substring(colon + 1);
                                subUrl = subUrl.substring(0, colon);
                            }

                            if (!portFound) {
                                if (subUrl.indexOf("/") > 0) {
                                    hostTemp = subUrl.substring(0, subUrl.indexOf("/"));
                                } else if (subUrl != null && subUrl.length() > 0) {
                                    hostTemp = subUrl;
                                }
                            }
                        }
                    }

                    dbHashtable.put("SERVERTYPE", serverTemp);
                    dbHashtable.put("PORTNUMBER", portTemp);
                    dbHashtable.put("SERVERNAME", hostTemp);
                    dbHashtable.put("DATABASENAME", databaseTemp);
                }
            } else {
                String serverTemp = "MS_sql_server";
                String hostTemp = "localhost";
                String portTemp = "1433";
                String databaseTemp = "Default*";
                int index = -1;
                String subUrl = null;
                String remaining = null;
                HashMap pMap = null;
                StringTokenizer stk = null;
                String token = null;
                String key = null;
                String value = null;
                String tempString = url;
                index = url.indexOf("://");
                if (index > 0) {
                    subUrl = tempString.substring(index + 3);
                    pMap = new HashMap();
                    boolean isServerNameset = false;
                    int semicolonIndex = subUrl.indexOf(";");
                    if (semicolonIndex > -1) {
                        remaining = subUrl.substring(semicolonIndex + 1);
                        subUrl = subUrl.substring(0, semicolonIndex);
                        if (remaining != null) {
                            stk = new StringTokenizer(remaining, ";");

                            while (stk.hasMoreTokens()) {
                                token = stk.nextToken();
                                if (token != null && token.indexOf("=") > 0) {
                                    key = token.substring(0, token.indexOf("="));
                                    if (key.indexOf("\\") > -1) {
                                        key = key.substring(0, key.indexOf("\\"));
                                    }

                                    value = token.substring(token.indexOf("=") + 1);
                                    pMap.put(key.toLowerCase(), value);
                                }
                            }
                        }

                        if (pMap.containsKey("databasename")) {
                            databaseTemp = (String) pMap.get("databasename");
                        }

                        if (pMap.containsKey("servername")) {
                            hostTemp = (String) pMap.get("servername");
                            isServerNameset = true;
                        }

                        if (pMap.containsKey("port")) {
                            portTemp = (String) pMap.get("port");
                        }
                    }

                    if (subUrl != null && subUrl.length() > 0) {
                        int colonIndex = subUrl.indexOf(":");
                        // ":1434" with no host sets only the port, so the host stays localhost or
                        // the serverName property.
                        if (colonIndex == 0) {
                            portTemp = subUrl.substring(colonIndex + 1);
                        } else if (colonIndex > 0) {
                            portTemp = subUrl.substring(colonIndex + 1);
                            if (!isServerNameset) {
                                hostTemp = subUrl.substring(0, colonIndex);
                            }
                        } else if (colonIndex == -1 && !isServerNameset) {
                            hostTemp = subUrl;
                        }
                    }

                    // Drop a named instance suffix such as host\instance
                    if (hostTemp.indexOf("\\") > 0) {
                        hostTemp = hostTemp.substring(0, hostTemp.indexOf("\\"));
                    }

                    dbHashtable.put("SERVERTYPE", serverTemp);
                    dbHashtable.put("PORTNUMBER", portTemp);
                    dbHashtable.put("SERVERNAME", hostTemp);
                    dbHashtable.put("DATABASENAME", databaseTemp);
                }
            }
        } catch (Exception e) {
            Log.AgentLogger.error("[Exception Occured in DataBaseUtils - getSQLDBInfo] {}", e);
        }

        return dbHashtable;
    }

    private static Hashtable getMySqlInfo(String url) {
        Hashtable dbHashtable = new Hashtable();

        try {
            dbHashtable.put("SERVERTYPE", "MySql_server");
            String portnumber = "3306";
            String hostname = null;
            String databasename = null;
            int index = -1;
            String subUrl = null;
            StringTokenizer st = null;
            if (url != null && url.indexOf("://") > 0) {
                subUrl = url.substring(url.indexOf("://") + 3);
                index = subUrl.indexOf("?");
                if (index > 0) {
                    subUrl = subUrl.substring(0, index);
                }

                // Appending "/" when none exists makes a URL without a database yield an empty
                // name, which becomes "-".
                if (subUrl.lastIndexOf("/") < 0) {
                    subUrl = subUrl + "/";
                }

                if (subUrl.lastIndexOf("/") >= 0) {
                    databasename = subUrl.substring(subUrl.lastIndexOf("/") + 1);
                    subUrl = subUrl.substring(0, subUrl.lastIndexOf("/"));
                    if (databasename != null && databasename.length() == 0) {
                        databasename = "-";
                    }

                    dbHashtable.put("DATABASENAME", databasename);
                    // An "=" marks the key-value address form, e.g. "address=(host=h)(port=3307)".
                    // Lower-casing lets "(HOST=" match too. A missing host gives "localhost" and a
                    // missing port gives 3306.
                    if (subUrl.indexOf("=") > 0) {
                        String tempString = subUrl.toLowerCase();
                        int host = tempString.indexOf("(host=");
                        int port = tempString.indexOf("(port=");
                        String temp = null;
                        if (host >= 0) {
                            temp = tempString.substring(host + 6);
                            hostname = temp.substring(0, temp.indexOf(")"));
                            dbHashtable.put("SERVERNAME", hostname);
                        } else {
                            dbHashtable.put("SERVERNAME", "localhost");
                        }

                        if (port >= 0) {
                            temp = tempString.substring(port + 6);
                            portnumber = temp.substring(0, temp.indexOf(")"));
                            dbHashtable.put("PORTNUMBER", portnumber);
                        } else {
                            dbHashtable.put("PORTNUMBER", portnumber);
                        }
                    } else if (subUrl.indexOf(":") >= 0) {
                        // StringTokenizer skips empty tokens, so ":3307" gives one token: the
                        // port, with host 127.0.0.1. "h:3307" gives two tokens. Three or more, as
                        // in "h1:3306,h2:3307", store neither SERVERNAME nor PORTNUMBER.
                        st = new StringTokenizer(subUrl, ":");
                        hostname = "127.0.0.1";
                        int noOfTokens = st.countTokens();
                        if (noOfTokens == 1) {
                            portnumber = st.nextToken();
                            dbHashtable.put("PORTNUMBER", portnumber);
                            dbHashtable.put("SERVERNAME", hostname);
                        } else if (noOfTokens == 2) {
                            hostname = st.nextToken();
                            portnumber = st.nextToken();
                            dbHashtable.put("PORTNUMBER", portnumber);
                            if (hostname != null && !hostname.equals("") && !hostname.equalsIgnoreCase("localhost")) {
                                dbHashtable.put("SERVERNAME", hostname);
                            } else {
                                try {
                                    hostname = InetAddress.getLocalHost().getHostName();
                                } catch (Exception e) {
                                    hostname = "127.0.0.1";
                                }

                                dbHashtable.put("SERVERNAME", hostname);
                            }
                        }
                    } else {
                        // With no colon the whole address is the host, the port stays 3306, and an
                        // empty address becomes 127.0.0.1. If the lookup for "localhost" fails,
                        // "localhost" is kept.
                        hostname = subUrl;
                        if (subUrl == null || subUrl.length() <= 0) {
                            hostname = "127.0.0.1";
                        }

                        if (hostname != null && hostname.equalsIgnoreCase("localhost")) {
                            try {
                                hostname = InetAddress.getLocalHost().getHostName();
                            } catch (Exception e) {
                            }
                        }

                        dbHashtable.put("SERVERNAME", hostname);
                        dbHashtable.put("PORTNUMBER", portnumber);
                    }
                }
            }
        } catch (Exception e) {
            Log.AgentLogger.error("[Exception Occured in DataBaseUtils - getMySQLDBInfo] {} ", e);
        }

        return dbHashtable;
    }

    /**
     * Reads Oracle thin and OCI URLs. Text after "@", or after the last colon of an ":oci:" URL
     * without "@", is parsed as a TNS descriptor, a bracketed IPv6 address, an
     * "//host:port/service" address, or "host:port:sid". Strings that do not start with "jdbc"
     * give an empty table. There is no catch here, so exceptions reach the caller.
     */
    public static Hashtable getOracleInfo(String dburl) {
        Hashtable dbHashtable = new Hashtable();
        if (dburl.startsWith("jdbc")) {
            String serverip = "localhost";
            String port = "1521";
            String sname = "";
            int index = -1;
            index = dburl.indexOf("@");
            String dburl1 = dburl;
            StringTokenizer st;
            String tempString;
            String temp1;
            if (dburl.indexOf("@") > -1) {
                dburl1 = dburl.substring(index + 1);
            } else if (dburl.indexOf(":oci:") > -1) {
                dburl1 = dburl.substring(dburl.lastIndexOf(":") + 1);
            }

            if (dburl1.startsWith("(")) {
                // TNS descriptor form, e.g. (DESCRIPTION=(ADDRESS=(HOST=...)(PORT=...))...)
                index = dburl1.indexOf("(HOST=");
                // Keywords are matched in all upper or all lower case only. The first HOST and
                // PORT in the descriptor are used, and each value runs to the next ")", e.g.
                // "(HOST=db1)" gives "db1".
                if (index == -1) {
                    index = dburl1.indexOf("(host=");
                }

                int p1 = dburl1.indexOf("(PORT=");
                String temp;
                if (p1 == -1) {
                    p1 = dburl1.indexOf("(port=");
                }

                st = null;
                temp = null;
                int p2 = dburl1.indexOf("(SID=");
                if (p2 == -1) {
                    p2 = dburl1.indexOf("(sid=");
                }

                int p3 = dburl1.indexOf("(SERVICE_NAME=");
                if (p3 == -1) {
                    p3 = dburl1.indexOf("(service_name=");
                }

                tempString = null;
                temp1 = null;
                if (index > 0) {
                    tempString = dburl1.substring(index + 6);
                    serverip = tempString.substring(0, tempString.indexOf(")"));
                }

                if (p1 > 0) {
                    String strTemp = dburl1.substring(p1 + 6);
                    port = strTemp.substring(0, strTemp.indexOf(")"));
                }

                // SID takes priority over SERVICE_NAME when both are present.
                if (p2 > 0) {
                    tempString = dburl1.substring(p2 + 5);
                    sname = tempString.substring(0, tempString.indexOf(")"));
                } else if (p3 > 0) {
                    tempString = dburl1.substring(p3 + 14);
                    sname = tempString.substring(0, tempString.indexOf(")"));
                }
            } else if (dburl1.indexOf("[") >= 0) {
                String temp;
                // Text before the "[" is dropped. Example: "[::1]:1521/svc" gives host "[::1]",
                // then ":1521/svc" loses its colon, and the "/" splits it into port "1521" and
                // service "svc".
                if (dburl1.indexOf("[") > 0) {
                    temp = dburl1;
                    dburl1 = dburl1.substring(dburl1.indexOf("["));
                }

                index = dburl1.indexOf("]");
                temp = dburl1;
                String val;
                if (index > 0) {
                    serverip = dburl1.substring(0, index + 1);
                    val = dburl1.substring(index + 1);
                    temp = val;
                }

                if (temp.startsWith(":")) {
                    val = temp.substring(1);
                    temp = val;
                }

                index = temp.indexOf("/");
                if (index >= 0) {
                    sname = temp.substring(index + 1);
                    temp = temp.substring(0, index);
                } else {
                    // Without a "/", the last colon separates a SID: "[::1]:1521:ORCL" gives port
                    // "1521" and SID "ORCL".
                    index = temp.lastIndexOf(":");
                    if (index > 0) {
                        sname = temp.substring(index + 1);
                        temp = temp.substring(0, index);
                    }
                }

                port = temp;
            } else if (dburl1.startsWith("//")) {
                // "//dbhost:1522/svc" gives host "dbhost", port "1522" and service "svc".
                // "//:1522/svc" gives only the port and service. "//dbhost/svc" keeps port 1521.
                tempString = dburl1.substring(2);
                index = tempString.indexOf(":");
                if (index > 0) {
                    serverip = tempString.substring(0, index);
                    temp1 = tempString.substring(index + 1);
                    index = temp1.indexOf("/");
                    if (index > 0) {
                        port = temp1.substring(0, index);
                        sname = temp1.substring(index + 1);
                    }
                } else if (index == 0) {
                    index = tempString.indexOf("/");
                    if (index > 0) {
                        port = tempString.substring(1, index);
                        sname = tempString.substring(index + 1);
                    }
                } else {
                    index = tempString.indexOf("/");
                    if (index == 0) {
                        sname = tempString.substring(index + 1);
                    }

                    if (index > 0) {
                        serverip = tempString.substring(0, index);
                        sname = tempString.substring(index + 1);
                    }
                }
            } else {
                // A leading blank keeps an empty host as its own token
                if (dburl1.startsWith(":")) {
                    dburl1 = " " + dburl1;
                }

                st = new StringTokenizer(dburl1, ":");
                String ip = null;
                String oracleport = null;
                String DBName = null;
                int tokencount = st.countTokens();
                // Three tokens mean host:port:sid. Example: "dbhost:1521:ORCL" gives dbhost, 1521
                // and ORCL, and a blank host or port falls back to localhost or 1521.
                if (tokencount == 3) {
                    ip = st.nextToken().trim();
                    if (ip.length() == 0) {
                        ip = "localhost";
                    }

                    oracleport = st.nextToken().trim();
                    if (oracleport.length() == 0) {
                        oracleport = "1521";
                    }

                    DBName = st.nextToken();
                    port = oracleport;
                    serverip = ip;
                    sname = DBName;
                } else if (tokencount == 2) {
                    ip = st.nextToken();
                    oracleport = st.nextToken();
                    // Two tokens are read as "host:port/service", "host:port", or "host:sid". The
                    // second token counts as a port only if it parses as an integer, so
                    // "dbhost:ORCL" gives SID "ORCL" on port 1521.
                    if (oracleport.indexOf("/") > -1) {
                        port = oracleport.substring(0, oracleport.indexOf("/"));
                        sname = oracleport.substring(oracleport.indexOf("/") + 1);
                        serverip = ip;
                    } else {
                        try {
                            port = Integer.toString(Integer.parseInt(oracleport));
                            serverip = ip;
                        } catch (Exception e) {
                            sname = oracleport;
                            serverip = ip;
                        }
                    }
                } else if (tokencount == 1) {
                    // A single token such as "ORCL" is taken as the SID, with host and port left
                    // at their defaults.
                    sname = st.nextToken();
                }
            }

            // An empty port, as left by "[::1]" with nothing after the bracket, falls back to
            // 1521.
            if (port == null || port.equals("")) {
                port = "1521";
            }

            if (serverip == null || serverip.equals("") || serverip.equalsIgnoreCase("localhost")) {
                serverip = "127.0.0.1";

                try {
                    serverip = InetAddress.getLocalHost().getHostName();
                } catch (Exception e) {
                }
            }

            dbHashtable.put("SERVERTYPE", "Oracle_server");
            dbHashtable.put("SERVERNAME", serverip);
            dbHashtable.put("PORTNUMBER", port);
            dbHashtable.put("DATABASENAME", sname);
        }

        return dbHashtable;
    }
}
