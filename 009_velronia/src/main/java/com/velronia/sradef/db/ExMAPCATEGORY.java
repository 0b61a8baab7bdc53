/*
 * Adds nothing to DaoMAPCATEGORY; both constructors pass straight through to it.
 */
package com.velronia.sradef.db;

import java.sql.Connection;

public class ExMAPCATEGORY extends DaoMAPCATEGORY {
    public ExMAPCATEGORY() {
        super();
    }

    public ExMAPCATEGORY(Connection dbConn_) {
        super(dbConn_);
    }
}
