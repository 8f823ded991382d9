/**
 * Background thread that sends packets built by the client and watches for an idle link. On each
 * pass it sends when messages are queued or more than 20 ticks have passed since the last send.
 * After more than 133 ticks without activity, while GameCanvas.waitTicks is positive, it resends
 * the login if the retry count is below 5; otherwise it asks the client to reconnect.
 */
public final class SocketWriter extends Thread {
	private final TunnelClient client;

	public SocketWriter(final TunnelClient client) {
		this.client = client;
	}

	public final synchronized void run() {

		try {
			while (GameCanvas.networkThread == client && TunnelClient.getOutputStream(client) != null) {
				byte[] packet;
				if ((GameCanvas.outgoingMessages.size() > 0 || GameCanvas.tickCount - TunnelClient.getLastSendTime() > 20) && (packet = TunnelClient.buildSendPacket(client)) != null) {
					TunnelClient.uploadedBytes += packet.length;
					GameCanvas.settings.put("uptraffic", TunnelClient.uploadedBytes + "");
					TunnelClient.getOutputStream(client).write(packet);
					TunnelClient.getOutputStream(client).flush();
					// Packets of 6 bytes or fewer do not count as activity, so on their own they
					// cannot hold off the login retries.
					if (packet.length > 6) {
						TunnelClient.setLastActivityTime(GameCanvas.tickCount);
					}
				}

				if (GameCanvas.tickCount - TunnelClient.getLastActivityTime() > 133) {
					TunnelClient.setLastActivityTime(GameCanvas.tickCount);
					if (GameCanvas.waitTicks > 0) {
						if (TunnelClient.getRetryCount() < 5) {
							GameCanvas.loginProgress = 140;
							GameCanvas.sendLogin();
							// SocketReader sets this count back to 0 whenever a complete payload
							// arrives.
							TunnelClient.nextRetryCount();
						} else {
							TunnelClient.reconnectOn(client, null);
						}
					}
				}

				this.yield();
				this.wait(10L);
			}

			if (TunnelClient.getOutputStream(client) != null) {
				TunnelClient.getOutputStream(client).close();
				TunnelClient.setOutputStream(client, null);
			}

			if (TunnelClient.getSocket(client) != null) {
				TunnelClient.getSocket(client).close();
				TunnelClient.setSocket(client, null);
			}

		} catch (Exception e) {
			e.printStackTrace();
			TunnelClient.reconnectOn(client, e);
		}

	}
}
