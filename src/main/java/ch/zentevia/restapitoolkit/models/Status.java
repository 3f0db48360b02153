package ch.zentevia.restapitoolkit.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One row per request or batch of requests. The column names are those of StatusContract; they are
 * written out here because annotation values must be constants.
 */
@DatabaseTable(tableName = "status")
public class Status {
    @DatabaseField(generatedId = true, columnName = "_id")
    private Integer id;
    @DatabaseField
    private String tag;
    @DatabaseField
    private String status;
    @DatabaseField
    private Integer statusCode;
    @DatabaseField
    private Integer progress;
    @DatabaseField
    private Integer requestCount;
    @DatabaseField
    private Integer successfulRequests;
    @DatabaseField
    private Integer failedRequests;
    @DatabaseField
    private String message;
}
