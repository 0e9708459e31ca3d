package com.lorvilio.dguard_android.business;

import com.lorvilio.dguard_android.AppTestBase;
import com.lorvilio.dguard_android.R;
import com.lorvilio.dguard_android.activitys.DGuardMainActivity;
import com.lorvilio.dguard_android.model.Camera;
import com.lorvilio.dguard_android.util.network.NetworkException;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class CameraBusinessTest extends AppTestBase {

    @Test
    public void aLayoutListsItsCamerasAndAnUnknownOneIsRefusedAsInvalid() throws Exception {
        DGuardMainActivity main = loginToMain().get();
        CameraBusiness cameras = new CameraBusiness(ServidorBusiness.getCurrentInstance(main).getServidor(), main);
        List<Camera> entrada = cameras.listByLayoutName("Entrada");
        assertEquals(2, entrada.size());
        assertEquals("1", entrada.get(0).getId());
        assertEquals("Servidor01.Recepcao.Entrada", entrada.get(1).getName());
        try {
            cameras.listByLayoutName("Cozinha");
            fail("an unknown layout was listed");
        } catch (NetworkException e) {
            assertEquals(main.getString(R.string.error_general_layout_invalid), e.getMessage());
        }
    }
}
