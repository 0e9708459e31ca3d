package com.lorvilio.dguard_android.business;

import com.lorvilio.dguard_android.model.Servidor;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ServidorBusinessTest {

    @Test
    public void compareVersionsComparesPartByPartAsNumbers() {
        Servidor servidor = new Servidor();
        servidor.setSistemaOem("DGuardCenter 7.2.0.0");
        ServidorBusiness business = new ServidorBusiness(servidor, null);
        assertEquals(0, business.compareVersions("7.2"));
        assertEquals(1, business.compareVersions("7.1.9.9"));
        assertEquals(-1, business.compareVersions("7.10.0.0"));
        assertEquals(-1, business.compareVersions("7.2.0.0.1"));
    }
}
