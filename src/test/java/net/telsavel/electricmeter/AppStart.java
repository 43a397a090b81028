package net.telsavel.electricmeter;

import static org.robolectric.Shadows.shadowOf;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The app's start, as a phone starts it (Robolectric is the phone), run alone:
 * mvn -q test -Dtest=AppStart [-Dreadings=FILE]. The meter is the stand-in of stubs/, answering
 * with the lines of FILE (stubs/readings.txt unless given), and the saved meter settings point at
 * it. MainActivity is launched, the service it asks for is started, the user allows the SMS
 * permissions it asks for, and the main screen is printed once the readings are shown.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        String file = System.getProperty("readings", "stubs/readings.txt");
        try (Phone phone = new Phone(Files.readAllLines(Paths.get(file)).toArray(new String[0]))) {
            phone.configure();
            MainActivity activity = phone.launch();
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            if (request != null) {
                phone.grant();
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0, 0});
            }
            // until the fetch has ended: updated, meter not answering or data refused
            List<String> ended = Arrays.asList(activity.getResources().getStringArray(R.array.state_values)).subList(3, 6);
            Phone.await(() -> ended.contains(MyService.stateRequest) && phone.text(R.id.textState).equals(MyService.stateRequest));
            System.out.println("Meter at " + phone.meter.address() + " serving " + file);
            System.out.println(phone.text(R.id.textState));
            System.out.println("Time " + phone.text(R.id.textTime));
            System.out.println("V    " + phone.text(R.id.textV));
            System.out.println("A    " + phone.text(R.id.textA));
            System.out.println("Vt   " + phone.text(R.id.textVt));
            System.out.println("T1   " + phone.text(R.id.textT1));
            System.out.println("T2   " + phone.text(R.id.textT2));
            System.out.println("T3   " + phone.text(R.id.textT3));
            System.out.println("T4   " + phone.text(R.id.textT4));
        }
    }
}
