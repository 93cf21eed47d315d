// Does the host's part.
import java.util.Map;

import org.talend.ipaas.rt.flow.controller.ConnectionProcessor;
import org.talend.ipaas.rt.flow.token.drive.processor.DriveConnectionProcessor;

public class Refresh {

    public static void main(String[] args) {
        ConnectionProcessor processor = new DriveConnectionProcessor();
        // Needs three arguments in order, client key, secret and refresh token; fewer throw
        // ArrayIndexOutOfBoundsException, and the returned map is printed with its toString.
        System.out.println(processor.process(Map.of("client_key", args[0], "client_secret", args[1], "refresh_token", args[2])));
    }
}
