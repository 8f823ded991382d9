/**
 * Background thread that reads length-framed payloads from the client's input stream, decrypts
 * each complete payload and hands it to the client. It runs only while this client is
 * GameCanvas.networkThread and its stream exists. On leaving the loop it closes the stream and
 * socket, and any exception triggers the client's reconnect. The frame buffer and read offset live
 * in the client and are shared through its static accessors.
 */
public final class SocketReader extends Thread {
	private final TunnelClient client;

	public SocketReader(final TunnelClient client) {
		this.client = client;
	}

	public final synchronized void run() {

		try {
			byte[] header = null;
			TunnelClient.setReadOffset(client, 0);
			while (GameCanvas.networkThread == client && TunnelClient.getInputStream(client) != null) {
				if (TunnelClient.getFrameBuffer(client) == null) {
					header = new byte[6];
					// a header may come in pieces
					int got = 0, read;
					while (got < header.length && (read = TunnelClient.getInputStream(client).read(header, got, header.length - got)) != -1) {
						got += read;
					}
					if (got != header.length) {
						break;
					}
					// an all-zero header carries no payload
					if (header[0] == 0 && header[1] == 0 && header[2] == 0 && header[3] == 0 && header[4] == 0 && header[5] == 0) {
						TunnelClient.setReadOffset(client, 0);
						continue;
					}
					// the payload length is stored masked in bytes 4 and 5
					int length = ((header[4] & 0xFF) + ((header[5] & 0xFF) << 8)) ^ 42405;
					TunnelClient.setFrameBuffer(client, new byte[length]);
					TunnelClient.setReadOffset(client, 0);
				}

				// If the stream ends mid-payload, the partial buffer is dropped below, and the
				// next header read then ends the loop.
				if (TunnelClient.getReadOffset(client) < TunnelClient.getFrameBuffer(client).length) {
					do {
						int read;
						if ((read = TunnelClient.getInputStream(client).read(TunnelClient.getFrameBuffer(client), TunnelClient.getReadOffset(client), TunnelClient.getFrameBuffer(client).length - TunnelClient.getReadOffset(client))) == -1) {
							break;
						}
						TunnelClient.addReadOffset(client, read);
					} while (TunnelClient.getReadOffset(client) < TunnelClient.getFrameBuffer(client).length);
				}

				if (TunnelClient.getReadOffset(client) >= TunnelClient.getFrameBuffer(client).length) {
					// Header byte 4 is also the decryption key byte, so header must be the one
					// read for this payload.
					GameCanvas.decryptBytes(TunnelClient.getFrameBuffer(client), header[4]);
					TunnelClient.forwardData(client, TunnelClient.getFrameBuffer(client));
					byte[] prefix = new byte[4];
					System.arraycopy(header, 0, prefix, 0, prefix.length);
					// Only the first four header bytes are kept for GameCanvas after a full
					// payload arrives.
					GameCanvas.scratchBytes = prefix;
					TunnelClient.setRetryCount(0);
					TunnelClient.setLastActivityTime(GameCanvas.tickCount);
				}

				TunnelClient.setFrameBuffer(client, null);
				this.yield();
				this.wait(10L);
			}

			if (TunnelClient.getInputStream(client) != null) {
				TunnelClient.getInputStream(client).close();
				TunnelClient.setInputStream(client, null);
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
