package com.teltavo.datacontroller.factory;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teltavo.idatacontroller.IDataController;
import com.teltavo.test.TestDatabase;

import org.junit.jupiter.api.Test;

class SmokeTest {
    @Test
    void adminSignsIn() {
        IDataController dc = TestDatabase.admin();
        assertEquals("teltavo", dc.getContext().getUserCredentials().getUsername());
    }
}
