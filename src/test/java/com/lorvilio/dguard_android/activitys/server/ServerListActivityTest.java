package com.lorvilio.dguard_android.activitys.server;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvilio.dguard_android.AppTestBase;
import com.lorvilio.dguard_android.R;
import com.lorvilio.dguard_android.activitys.DGuardMainActivity;
import com.lorvilio.dguard_android.business.ServidorBusiness;
import com.lorvilio.dguard_android.util.SessionTimeOutUtil;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ServerListActivityTest extends AppTestBase {

    @Test
    public void emptyListShowsEmptyViewAndItsButtonOpensSetup() {
        ServerListActivity_ list = startServerList();
        assertEquals(View.VISIBLE, list.findViewById(R.id.empty_view).getVisibility());
        list.findViewById(R.id.btn_add_server).performClick();
        assertEquals(ServerSetupActivity.class.getName(),
                shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loginReachesMainScreenWithTheServersVersion() throws Exception {
        loginToMain();
        assertEquals("DGuardCenter 7.2.0.0", SessionTimeOutUtil.getServer().getSistemaOem());
        assertEquals(1, ServidorBusiness.getCurrentInstance(null).compareVersions("7.1.1.9"));
    }
}
