/*
 * Stand-in for the SwiFTP server screen (org.swiftp), which no registry serves: starts and stops
 * an FTP server on the app's local base folder and shows its ftp:// address. The FTP work is
 * Apache FtpServer's (org.apache.ftpserver:ftpserver-core).
 */
package org.swiftp;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.ftpserver.ConnectionConfigFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import ta.smestorageg.utils.SettingsStore;

/**
 * sServer is static, so the server outlives the activity and a new screen shows it running. Each
 * start builds a server whose one anonymous user has write permission in the base folder; a failed
 * start or stop clears sServer and shows the error. The address shown is the first non-loopback
 * IPv4 one, else 127.0.0.1.
 */
public class ServerControlActivity extends Activity {

	public static final int PORT = 2121;

	private static FtpServer sServer;

	private TextView mStatus;
	private Button mToggle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(24, 24, 24, 24);
		mStatus = new TextView(this);
		mToggle = new Button(this);
		mToggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggle();
			}
		});
		layout.addView(mStatus);
		layout.addView(mToggle);
		setContentView(layout);
		setTitle("FTP server");
		showState();
	}

	void toggle() {
		try {
			if (sServer == null) {
				sServer = createServer(new SettingsStore(this).getBaseFolderPath());
				sServer.start();
			} else {
				sServer.stop();
				sServer = null;
			}
		} catch (Exception ex) {
			sServer = null;
			mStatus.setText("FTP server error: " + ex.getMessage());
			return;
		}
		showState();
	}

	void showState() {
		if (sServer == null) {
			mStatus.setText("FTP server stopped");
			mToggle.setText("Start");
		} else {
			mStatus.setText("FTP server running at ftp://" + getAddress() + ":" + PORT + "/");
			mToggle.setText("Stop");
		}
	}

	static FtpServer createServer(String homeDir) throws Exception {
		FtpServerFactory serverFactory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setPort(PORT);
		serverFactory.addListener("default", listener.createListener());
		ConnectionConfigFactory connections = new ConnectionConfigFactory();
		connections.setAnonymousLoginEnabled(true);
		serverFactory.setConnectionConfig(connections.createConnectionConfig());
		BaseUser user = new BaseUser();
		user.setName("anonymous");
		user.setHomeDirectory(homeDir);
		List<Authority> authorities = new ArrayList<Authority>();
		authorities.add(new WritePermission());
		user.setAuthorities(authorities);
		serverFactory.getUserManager().save(user);
		return serverFactory.createServer();
	}

	static String getAddress() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress adr : Collections.list(ni.getInetAddresses())) {
					if (!adr.isLoopbackAddress() && adr instanceof Inet4Address) {
						return adr.getHostAddress();
					}
				}
			}
		} catch (Exception ex) {
		}
		return "127.0.0.1";
	}
}
