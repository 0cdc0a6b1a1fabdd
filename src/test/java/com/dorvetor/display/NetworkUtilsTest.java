/*
 * Checks each NetworkUtils Retrofit factory against the local queue server. Every client must
 * reach the base URL, parse an AntreanModel, and send KeyUtils' key as the Authorization header.
 * The custom-header factory must also send the name and value it is given.
 */
package com.dorvetor.display;

import static org.junit.Assert.assertEquals;

import com.dorvetor.display.Models.AntreanModel;
import com.dorvetor.display.Networking.Interfaces.AntreanAPI;
import com.dorvetor.display.Networking.NetworkUtils;
import com.dorvetor.display.Utils.KeyUtils;

import java.util.Collections;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import retrofit2.Retrofit;

@RunWith(RobolectricTestRunner.class)
public class NetworkUtilsTest {
    @Rule
    public final Harness harness = new Harness();

    @Test
    public void everyClientReachesItsBaseWithItsHeader() throws Exception {
        // Read after the Harness rule has pointed API_URL at the local server, so all clients
        // share that base.
        String base = NetworkUtils.API_URL;
        Retrofit[] clients = {NetworkUtils.getNetworkInstance(), NetworkUtils.getNetworkInstance(base), NetworkUtils.getNetworkInstanceGson()};
        for (Retrofit client : clients) {
            // idpoint 1 with no idsubpoint returns the point's latest call, whose number in the
            // data file is "7".
            assertEquals("7", call(client).getNumber());
            assertEquals(new KeyUtils().API_KEY(), lastHeader("Authorization"));
        }
        call(NetworkUtils.getNetworkInstanceCustomHeader(base, "X-Point-Key", "loket-1"));
        assertEquals("loket-1", lastHeader("X-Point-Key"));
    }

    private static AntreanModel call(Retrofit client) throws Exception {
        Map<String, String> params = Collections.singletonMap("idpoint", "1");
        return client.create(AntreanAPI.class).getSingleAntrean(params).execute().body();
    }

    private String lastHeader(String name) {
        // The served list keeps requests in order, so its last element is the request just made.
        return harness.server.served.get(harness.server.served.size() - 1).getRequestHeaders().getFirst(name);
    }
}
