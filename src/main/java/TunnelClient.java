/*
 * Keeps the game's network link running on its own thread, either by HTTP polling or over a raw
 * socket, picking the mode from GameCanvas.connectionMode. In polling mode, run hands control to
 * pollLoop. pollLoop repeatedly POSTs queued messages packed by buildUploadPacket, reads the reply
 * frame through readFrame (resuming with a ?pos= query when a read ends early), decodes the frame
 * and passes it to dispatchData. In socket mode, openConnection sends the city and a handshake,
 * then SocketWriter and SocketReader are started with this instance; buildSendPacket and the
 * static accessors at the end expose encodePacket, the streams and the frame buffer to other
 * classes. dispatchData splits a frame into text lines, map, image and command records, and binary
 * packets, and puts the results into GameCanvas queues and caches. The static counters are shared
 * by every instance, and reconnect decides whether to start a new client, try an automatic login
 * or stop.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Image;

/**
 * Each instance serves one connection attempt; once GameCanvas.networkThread points to another
 * instance, this one stops its loop.
 */
public final class TunnelClient extends Thread{
	private StreamConnection socket;
	private InputStream inputStream; // 远程输入流
     private OutputStream outputStream;
	/**
	 * Holds one downstream frame of exactly frameLength bytes, which may be filled across several
	 * HTTP requests.
	 */
	private byte [] frameBuffer; //数据缓存。
	private int readOffset = 0;//frameBuffer已读取的长度

	/**
	 * Host index where the search began; returning to it means every host has been tried once.
	 */
	private int startIndex; // 起始位置。
	public int hostIndex; //连接的url的位置。
	/**
	 * Measured in GameCanvas.tickCount ticks and shared by all instances; setting it to -100 makes
	 * the next poll send at once.
	 */
	private static int lastSendTime;// 发送时间计数
     /**
      * 0 after a completed round, which makes the next send build a fresh body; 1 means resend the
      * same body; values of 10 or more (11, 13, 100, 204, or repeated IO failures) end pollLoop.
      */
     private int errorCode; //错误代码或者状态。
     /**
      * Kept between rounds so a failed POST can be resent byte for byte.
      */
     private byte[] requestBody;
     private String pendingQuery; // 未读完时续传的查询参数（?pos=）
	private int frameLength; //返回数据的长度。
	/**
	 * Static so the count carries over to the replacement client started by reconnect; at 5 or
	 * more, no further replacement is started.
	 */
	private static int retryCount;//重试次数

	private static int loginAttempts; // 登录尝试次数
	private static int lastActivityTime;       
     
	/**
	 * Totals are also written into GameCanvas.settings as decimal strings under uptraffic and
	 * downtraffic.
	 */
	public static int uploadedBytes; // 上行流量
	public static int downloadedBytes; // 下行流量

/**
 * 连接服务器，执行循环，发送和接受消息
 */
	public final void run() {
		try {
			/* connectionMode 小于2时使用HTTP轮询 */
               if (GameCanvas.connectionMode < 2) {
				/* 建立随机起点，并开始循环，处理读写。*/
                    this.hostIndex = (int) (System.currentTimeMillis() % GameCanvas.hostList.length);
                    this.startIndex = this.hostIndex;
				this.pollLoop();
				return;
			}

               // 否则使用socket连接，随机从服务器列表中选取起点。
               this.hostIndex = (int) (System.currentTimeMillis() % GameCanvas.serverList.length);
               this.startIndex = this.hostIndex;
               // Tries each server in turn, wrapping from the last index to 0, until one connects
               // or the search returns to startIndex.
               while (true) {
                    if (this.openConnection()) {
						/* 连接成功后启动收发线程 */
                         new SocketWriter(this).start();
                         new SocketReader(this).start();
                         return;
                    }
                    if (++this.hostIndex > GameCanvas.serverList.length - 1) {
                         this.hostIndex = 0;
                    }

                    if (this.hostIndex == this.startIndex) {
                         // Setting the count to 5 stops reconnect from starting yet another socket
                         // client, so it falls through to automatic login or the quit prompt.
                         retryCount = 5;
                         this.reconnect();
                         return;
                    }
               }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * HTTP方式循环发送和接收消息。
	 */
     private void pollLoop() {
          connectLoop:
          while (true){
				// Only the text before the first '#' names the path; for example "abc#2" becomes
				// "abc".
				String city = GameCanvas.loginTarget;
				if (city.indexOf('#') >= 0) {
					city = city.substring(0, city
							.indexOf('#'));
				
				}

				HttpConnection conn = null;
				// Declared outside the inner loop so a frame resumed through pendingQuery is
				// decoded with the flag from the response that began it.
				byte encrFlag = 0;
				String directUrl = "http://" + GameCanvas.hostList[this.hostIndex] + "/"
						+ city;
				String hostname = GameCanvas.hostList[this.hostIndex];
				// When connectionMode is even, requests go to the gateway address from the
				// Heart-Gateway property and the real host is named in X-Online-Host; when odd,
				// they go straight to the host.
				String gatewayUrl = "http://" + GameCanvas.appProperty("Heart-Gateway", "10.0.0.172:80") + "/" + city;
				try {
					for (;;) {
						request: {
						if (GameCanvas.networkThread == this) {
							// A frame whose read ended early is fetched again from readOffset,
							// using the ?pos= query saved by readFrame, and appended to the same
							// buffer.
							if (this.pendingQuery != null) {
								// 续读上次未读完的数据
								if (GameCanvas.connectionMode % 2 == 0) {
								        // 经网关代理，由X-Online-Host指定目标主机
									conn = (HttpConnection) Connector.open(gatewayUrl + "/" + GameCanvas.sessionId + ".jsp"+ this.pendingQuery, Connector.READ_WRITE, true);

									conn.setRequestProperty("X-Online-Host", hostname);
								} else {
									conn = (HttpConnection) Connector.open(directUrl + "/" + GameCanvas.sessionId + ".jsp"+ this.pendingQuery, Connector.READ_WRITE, true);
								}

								setPostHeaders(conn);

								int status;
								if ((status = conn.getResponseCode()) < 300) {
									if (status == 204) {
									        // 204: 无内容，结束本轮。
										this.errorCode = 204;
										break request;
									}
									this.inputStream = conn.openDataInputStream();
									this.readFrame(this.inputStream);
								}

							} else {

								// 间隔不足13且没有待发消息时不发送。
								if (GameCanvas.tickCount
										- lastSendTime < 13
										&& GameCanvas.outgoingMessages.size() <= 0)
									;
								else {
									int respondCode;
									int length;
									// 1. 存储发送的时间，
									lastSendTime = GameCanvas.tickCount;
									if (GameCanvas.connectionMode % 2 == 0) {
										conn = (HttpConnection) Connector
												.open(gatewayUrl + "/" + GameCanvas.sessionId + ".jsp"+ "?sn="+ GameCanvas.requestSerial,Connector.READ_WRITE, true);

										conn.setRequestProperty("X-Online-Host",
												hostname);
									} else {
										conn = (HttpConnection) Connector.open(
												directUrl +"/" + GameCanvas.sessionId+ ".jsp" + "?sn=" + GameCanvas.requestSerial,Connector.READ_WRITE, true);

									}
									setPostHeaders(conn);

									// 上次失败时重发同一请求体。
									if (this.errorCode == 0)
										this.requestBody = buildUploadPacket();
									// Resent bodies are counted again.
									uploadedBytes += this.requestBody.length;

									GameCanvas.settings.put("uptraffic", ""+ uploadedBytes);

									conn.setRequestProperty("Content-Length","" + this.requestBody.length);
									this.outputStream = conn .openDataOutputStream();
									this.outputStream.write(this.requestBody);
									
									this.outputStream.close();
									this.outputStream = null;
									// A 204 sets errorCode to 204, which is 10 or more, so
									// pollLoop moves to the next host and leaves through
									// reconnect.
									if ((respondCode = conn.getResponseCode()) == 204) {
										this.errorCode =  204;
										break request;
									}
									// Any status of 300 or more forces an immediate resend of the
									// same body on the next pass of the inner loop.
									if (respondCode >= 300) {
										lastSendTime = -100;
										this.errorCode = 1;
										conn.close();
										conn = null;
										continue;
									}
									

									// 首字节既是解码标志，也是长度的低位字节。
									this.inputStream = conn.openDataInputStream();
									// Example: reply bytes 0x10 0x02 with sessionKey 0 give a
									// length of 0x10 + (0x02 << 8) = 528.
									encrFlag = (byte) this.inputStream.read();
									length = encrFlag & 0xff;
									length += ((this.inputStream.read() & 0xff) << 8);
									length ^= GameCanvas.sessionKey;
									
									if (GameCanvas.sessionKey == 0) {
										// 收到以"<?"开头的数据时重新请求。
										if (encrFlag == '<') {
											// With sessionKey 0, a reply starting '<' '?' yields
											// 0x3C + (0x3F << 8) = 16188, so it is treated as a
											// failed reply and resent.
											if (length == 16188) {            
												lastSendTime  = -100;
												this.errorCode = 1;
												this.inputStream.close();
												this.inputStream = null;
												conn.close();
												conn = null;
												continue;
											}
										}
									}
									// A decoded length of 65535 sets errorCode 11, which ends
									// pollLoop.
									if (length == 65535) {
										this.errorCode = 11;
										break request;
									}
									
									this.frameLength = length;
									this.frameBuffer = new byte[length];
									this.readOffset = 0;

									this.readFrame(this.inputStream);
									
								}
							}

							// A frame is decoded and dispatched only once readFrame has cleared
							// pendingQuery, that is, once every byte has arrived.
							if (this.frameBuffer != null && this.pendingQuery == null) {
						              // 解码下行数据
								  GameCanvas.decryptBytes(this.frameBuffer, encrFlag);
								  this.dispatchData(this.frameBuffer);
								  this.frameBuffer = null;
								  this.readOffset = 0;
						                  
							}
							if (this.outputStream != null) {
								this.outputStream.close();
								this.outputStream = null;
							}

							if (this.inputStream != null) {
								this.inputStream.close();
								this.inputStream = null;
							}

							// errorCode is reset only when a connection was used this round, which
							// marks the exchange as complete.
							if (conn != null) {
								conn.close();
								conn = null;
								this.errorCode = 0;
							}

							this.yield();
							Thread.sleep(150L);
							continue;
						}
						}

						// This is reached after a 204 or length-65535 break, or when another
						// thread has taken over; in the latter case errorCode 100 skips the host
						// switch and ends the loop.
						if (GameCanvas.networkThread != this) {
							// 已被新的网络线程取代，直接结束。
							this.errorCode = 100;
							break connectLoop;
						}
						break;
					}
				} catch (IOException ioException) {
					ioException.printStackTrace();
					// Each IO failure adds 1 and moves to the next host, so ten straight failures
					// (counting a pending 1) end the loop.
					this.errorCode++;
				} catch (SecurityException securityException) {
					securityException.printStackTrace();
					// Adding 12 always brings errorCode to 10 or more, so a security refusal ends
					// polling at once.
					this.errorCode += 12;
				} catch (Exception exception) {
					exception.printStackTrace();
					this.errorCode = 13;
				} finally {
					try {
						if (this.inputStream != null) {
							this.inputStream.close();
							this.inputStream = null;
						}
					} catch (Exception ignored) {
						;
					}

					try {
						if (this.outputStream != null) {
							this.outputStream.close();
							this.outputStream = null;
						}
					} catch (Exception ignored) {
						;
					}

					try {
						if (conn != null) {
							conn.close();
						}
					} catch (Exception ignored) {
						;
					}
				}

				++this.hostIndex;
				if (this.hostIndex == GameCanvas.hostList.length) {
					this.hostIndex = 0;
				}

				// Codes below 10 retry on the next host in the list; everything else ends the loop
				// and goes to reconnect.
				if (this.errorCode >= 10) {
					break;
				}
		}
		this.reconnect();
	}


	/*
	 * 发包之前处理。
	 */
     private static byte[] buildUploadPacket() throws Exception {
          ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
          // Reserves the two length bytes, which are filled in after the body is known.
          byteStream.write(0);
          byteStream.write(0);
		int msgsize;
		// Takes at most the number of messages queued at the start, each followed by '\n', and
		// stops before one that would push the packet past 512 bytes; that message stays queued
		// for the next packet.
		for (msgsize = GameCanvas.outgoingMessages.size(); msgsize > 0
				&& GameCanvas.outgoingMessages.size() > 0; --msgsize) {
			byte[] data = ((String) GameCanvas.outgoingMessages.elementAt(0)).getBytes("UTF-8");
			if (byteStream.size() + data.length > 512) {
				break;
			}
			byteStream.write(data);
               byteStream.write(10);
               GameCanvas.outgoingMessages.removeElementAt(0);
		}
          byte[] packetBytes = byteStream.toByteArray();
          byteStream.close();

          // Because + binds tighter than ^, this is (body length) ^ (sessionKey + requestSerial);
          // for example, a 10-byte body with key 0 and serial 3 gives 10 ^ 3 = 9.
          msgsize = packetBytes.length - 2 ^ GameCanvas.sessionKey + (int) GameCanvas.requestSerial;

          packetBytes[0] = (byte) (msgsize & 0xff);
          packetBytes[1] = (byte) (msgsize >> 8 & 0xff);

          // Chaining starts from the low length byte, and each body byte is XORed with the
          // previous already-encoded byte; for example, a key of 0x09 and body bytes 0x41 0x42
          // become 0x48 0x0A.
          byte key = packetBytes[0];

          for (int pos = 2; pos < packetBytes.length; ++pos) {

			// 每个字节与前一个字节异或
			packetBytes[pos] = (byte) (packetBytes[pos] ^ key);
			key = packetBytes[pos];
		 }

		lastSendTime = GameCanvas.tickCount;
		return packetBytes;
	}

	/**
	 * 分块读取下行数据，未读完时记录续传位置。
	 */
	private int readFrame(InputStream inputStream) throws IOException {
		// Reads at most 128 bytes per call; for example, a 300-byte frame takes reads of up to
		// 128, 128 and 44 bytes.
		while (this.readOffset < this.frameLength) {
			int readLength = (this.frameLength - this.readOffset) > 128 ? 128 :(this.frameLength - this.readOffset);

			int actualLength = inputStream.read(this.frameBuffer,
					this.readOffset, readLength);
			// End of stream before the frame is full saves the current offset as a ?pos= query, so
			// the next request resumes there.
			if (actualLength < 0) {
				this.pendingQuery = "?pos=" + this.readOffset;
				break;
			}

			this.readOffset += actualLength;
		}

		// A frame of length 0 skips the loop and is complete at once; the returned count is not
		// used by pollLoop.
		if (this.readOffset >= this.frameBuffer.length) {
			this.pendingQuery = null;
		}

		return this.readOffset;
	}

	/**
	 * Every polling request is a non-cached, single-use binary POST.
	 */
	private static void setPostHeaders(HttpConnection connection)
			throws IOException {
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Connection", "close");
		connection.setRequestProperty("Pragma", "no-cache");
		connection.setRequestProperty("Content-Type", "application/octet-stream");
		connection.setRequestProperty("accept", "*/*");
	}
	private boolean openConnection(){
               try {
                    // Mode 3 first opens a CONNECT tunnel through the gateway to the chosen
                    // server; other socket modes connect to the server directly.
                    if (GameCanvas.connectionMode == 3) {
						// 经网关用CONNECT建立隧道
						this.socket = (StreamConnection) Connector.open("socket://" + GameCanvas.appProperty("Heart-Gateway", "10.0.0.172:80"));

						this.outputStream = this.socket.openOutputStream();
						this.inputStream = this.socket.openInputStream();
						String postCmd = "CONNECT " + GameCanvas.serverList[this.hostIndex]
								+ " HTTP/1.1\r\n\r\n";
						this.outputStream.write(postCmd.getBytes());
						this.outputStream.flush();
						
						int available;
						int asked = GameCanvas.tickCount;
						//write完毕之后休眠50毫秒等待返回结果。
						while ((available = this.inputStream.available()) <= 0) {
							if (GameCanvas.tickCount - asked > 133) {
								throw new IOException("no answer from the gateway");
							}
							this.yield();
							sleep(50l);
							
						}
						// Only the bytes available at that moment are read and discarded.
						this.inputStream.read(new byte[available]);
					} else {
						System.out.println("proxy "
								+ GameCanvas.serverList[this.hostIndex]);
						this.socket = (StreamConnection) Connector
								.open("socket://"
										+ GameCanvas.serverList[this.hostIndex]);
						this.outputStream = this.socket.openOutputStream();
						this.inputStream = this.socket.openInputStream();
					}
					String city = GameCanvas.loginTarget;

					if (city.indexOf('#') >= 0) {
						city = city.substring(0,city.indexOf('#'));

					}

					// 这里是把城市名写入流中。
                         System.out.println("city "+city);
					String postCmd = "CONNECT " + city + "\n";
					this.outputStream.write(postCmd.getBytes());
					this.outputStream.flush();
					
					
					// Restarts from zero the sequence that encodePacket uses to choose length
					// rotations on this connection.
					GameCanvas.shiftSeed = 0;
					
					// 发送握手包
					this.outputStream.write(buildHandshake());
					this.outputStream.flush();
					
					return true;
               } catch (Exception ex) {
                    ex.printStackTrace();
                    // On failure both streams and the socket are released, so run can try the next
                    // server from a clean state.
                    this.closeStreams();
                    return false;
               }
	}
	/*
	 * 登录握手包。
	 */
	private static byte[] buildHandshake() throws IOException {
          ByteArrayOutputStream dataOutStream = new ByteArrayOutputStream();
          dataOutStream.write(0x80);
          dataOutStream.write('^');

          // The two length tests are complementary: a session id of fewer than 2 characters sends
          // "xx" and no session tail, while a longer one sends "rr" followed by the id, '\n' and
          // scratchBytes.
          if (GameCanvas.sessionId.length() < 2) {
               dataOutStream.write('x');
               dataOutStream.write('x');
		} else {
               dataOutStream.write('r');
               dataOutStream.write('r');
		}

          // write(int) keeps only the low byte, so this writes 0x80.
          dataOutStream.write('\u0080');
          dataOutStream.write("kawa".getBytes());
          dataOutStream.write("\n".getBytes());

          if (GameCanvas.sessionId.length() > 1) {
               dataOutStream.write(GameCanvas.sessionId.getBytes());
               dataOutStream.write("\n".getBytes());
               dataOutStream.write(GameCanvas.scratchBytes);
		}

          byte[] handshake = dataOutStream.toByteArray();
          dataOutStream.close();
          return handshake;
	}
	/*
	 * 接受或者发送错误后重连
	 */
	private void reconnect() {
          // Runs on every failure path, even for a client that has been replaced, so the view is
          // always marked logged out.
          GameCanvas.gameView.loggedIn = false;
		this.closeStreams();
		
		
          if (GameCanvas.networkThread != this) {

		} else if (retryCount < 5 && GameCanvas.connectionMode > 1) {
               ++retryCount;
               GameCanvas.networkThread = new TunnelClient();
               GameCanvas.networkThread.start();

		} else {
               if (GameCanvas.gameView.autoConnect != null) {

                    GameCanvas.messageQueue
                              .addElement("<pmg(c:[]确定|[\u001b<quitgame]退出)>准备启动自动连接");
				checkLoginLimit();
			} else {

                    // Clears networkThread so no client is current, then queues the prompt that
                    // quits the game.
                    GameCanvas.waitTicks = -1;
                    GameCanvas.networkThread = null;
                    GameCanvas.messageQueue
                              .addElement("<pmg(c:[\u001b<quitgame]确定|)>连接中断，退出程序。");
			}
		}
	}

     private static boolean checkLoginLimit() {
          // autoConnect holds the login message at index 0, the delay in seconds at index 1 and
          // the maximum attempts at index 2.
          int maxTries = Integer.parseInt(GameCanvas.gameView.autoConnect[2]);
          if (loginAttempts >= maxTries) {
               GameCanvas.outgoingMessages.removeAllElements();
               GameCanvas.messageQueue.addElement("<pmg>\u767b\u5f55\u6b21\u6570\u5df2\u6ee1\uff0c\u8bf7\u7535\u8bdd\u8054\u7cfb\u5ba2\u670d\uff0c\u786e\u8ba4\u5f53\u524d\u6b64\u670d\u6b64\u7ebf\u662f\u5426\u6b63\u5728\u7ef4\u62a4\uff0c\u6216\u8005\u786e\u8ba4\u672c\u673a\u7684\u7f51\u7edc\u8fde\u63a5\u662f\u5426\u6b63\u5e38\u3002");
			return true;
		}
		try {
			// Converts seconds to 150 ms ticks; for example, "3" gives 3000 / 150 = 20 ticks to
			// wait after the last send. A parse failure or interruption skips the wait silently.
			int delay = Integer.parseInt(GameCanvas.gameView.autoConnect[1]) * 1000 / 150;
			while (GameCanvas.tickCount - lastSendTime < delay) {
				Thread.sleep(150);
			}
		} catch (Exception e) {
		}

          // Clearing networkThread before queuing the login message leaves no current client while
          // the login is sent; the return value is ignored by reconnect.
          GameCanvas.networkThread = null;
          GameCanvas.sendMessage(GameCanvas.gameView.autoConnect[0]);
          loginAttempts++;
          return false;
     }

	private void closeStreams() {
		// A failure closing one resource skips closing the ones after it, and the references that
		// were not reached stay set.
		try {
			if (this.socket != null) {
				this.socket.close();
				this.socket = null;
			}

			if (this.outputStream != null) {
				this.outputStream.close();
				this.outputStream = null;
			}

			if (this.inputStream != null) {
				this.inputStream.close();
				this.inputStream = null;
			}
		} catch (Exception ignored) {
			;
		}

	}
	
	private static byte[] encodePacket() throws IOException{
		ByteArrayOutputStream dataOutputStream = new ByteArrayOutputStream();
		// Byte offsets 4, 5 and 6 below assume scratchBytes holds four bytes, followed by two
		// length bytes and the body.
		byte[] prefix = GameCanvas.scratchBytes;
		dataOutputStream.write(prefix);
		dataOutputStream.write(0);
		dataOutputStream.write(0);
          int msgsize;
		for (msgsize = GameCanvas.outgoingMessages.size(); msgsize > 0 && GameCanvas.outgoingMessages.size() > 0; --msgsize) {
               String message;
               byte[] data = (message = (String) GameCanvas.outgoingMessages.elementAt(0)).getBytes("UTF-8");
			if ((dataOutputStream.size() + data.length) > 512){
				break;
			}
               dataOutputStream.write(data);
               dataOutputStream.write(10);
               System.out.println("send: " + message);
               GameCanvas.outgoingMessages.removeElementAt(0);
		}

		byte[] packetBytes = dataOutputStream.toByteArray();

		dataOutputStream.close();
		// Returns null only when nothing was queued and the prefix is four zero bytes, still
		// recording the time so the caller's idle timing advances.
		if (packetBytes.length == 6 && packetBytes[0] == 0 && packetBytes[1] == 0 && packetBytes[2] == 0
				&& packetBytes[3] == 0 && packetBytes[4] == 0 && packetBytes[5] == 0) {
			// 没有数据发送的缓存。
			lastSendTime = GameCanvas.tickCount;
			return null;
		}

		// 线性同余得到长度字段的循环移位位数
		GameCanvas.shiftSeed = (GameCanvas.shiftSeed * 214013 + 2531011);
		int shift = ((GameCanvas.shiftSeed & 983040) >>> 16) + (prefix[0]) & 15;

		// Rotates the 16-bit body length right by shift; for example, length 21 (0x0015) with
		// shift 2 gives (21 >>> 2) | (21 << 14), whose low 16 bits are 0x4005.
		int rotated = (msgsize = packetBytes.length - 6) >>> shift | msgsize << 16 - shift;

		packetBytes[4] = (byte) (rotated & 255);
		packetBytes[5] = (byte) (rotated >> 8 & 255);

		byte key = packetBytes[4];

		for (int pos = 6; pos < packetBytes.length; ++pos) {

			// 每个字节与前一个字节异或
			packetBytes[pos] = (byte) (packetBytes[pos] ^ key);
			key = packetBytes[pos];
		}

		lastSendTime = GameCanvas.tickCount;
		return packetBytes;
	
	
	}
	
	/*
	 * 解析下行数据：文本消息、地图、图片、命令记录和二进制包。
	 */
     private void dispatchData(byte[] data) {
          downloadedBytes += data.length;
          GameCanvas.settings.put("downtraffic", "" + downloadedBytes);
		int offset = 0;

          // The last two bytes are never treated as the start of a record, because binary records
          // read a type byte at offset + 2.
          while (offset < data.length - 2) {
               // A first byte outside 0–8 starts a '\n'-terminated text line; bytes 0–8 start a
               // record whose third byte is its type.
               if (data[offset] < 0 || data[offset] > 8) {// 以换行结束的文本消息
                    int cursor;
				for (cursor = offset; cursor < data.length; ++cursor) {
					if (data[cursor] != 10) {
						continue;
					} else {
						// A line is kept only if its first byte is above 8 or in -64 to -17
						// (0xC0–0xEF as unsigned); other lines are consumed without being queued.
						if (data[offset] <= -17
								&& data[offset] >= -64 || data[offset] > 8) {
							byte[] msg = new byte[cursor - offset];
							System.arraycopy(data, offset, msg, 0, msg.length);
							String text;
							try {
								text = new String(msg, "UTF-8");
							} catch (Exception e) {
								text = new String(msg);
							}

							// 去掉控制字符。
							StringBuffer buffer;
							// Removes every character below 10, which includes tab.
							for (int pos = (buffer = new StringBuffer(text)).length() * 0; pos < buffer.length();) {
								if (buffer.charAt(pos) < 10) {
									buffer.deleteCharAt(pos);
								} else {
									++pos;
								}
							}

                                   text = buffer.toString();
                                   System.out.println("received:" + text);

                                   GameCanvas.messageQueue.addElement(text.trim());
						}
						offset = cursor + 1;
						break;
					}
				}
				// A text line with no closing '\n' ends the parse.
				if (cursor >= data.length) {
					break;
				}
			} else {
				if (data[offset + 2] == 127) {
					offset = parseMapRecord(data, offset + 3);
				} else if (data[offset + 2] == 126) {
					offset = parseImageRecord(data, offset + 3);
				} else if (data[offset + 2] == 125) {
					offset = parseCommandRecord(data, offset + 3);
				} else {
					// Big-endian length plus the two length bytes; for example, 0x01 0x04 gives
					// 256 + 4 + 2 = 262 bytes, copied with its header into messageQueue.
					int packetLength = data[offset] * 256
							+ (data[offset + 1] & 255) + 2;
					// A packet that would run past the end of frameBuffer ends the parse.
					if ((offset + packetLength) > this.frameBuffer.length) {
						break;
					}

					byte[] packet;
					System.arraycopy(data, offset, packet = new byte[packetLength], 0, packet.length);

                         GameCanvas.messageQueue.addElement(packet);

					offset += packetLength;
				}
			}
		}
          // The serial is bumped once per dispatched frame; it then appears in the next ?sn= query
          // and in buildUploadPacket's length field.
          GameCanvas.requestSerial += 1L;
	}

	private static int parseImageRecord(byte[] data, int offset) {

		int idx = offset;
		while ((data[idx] != 0) && (idx < data.length)) {
			idx++;
		}
		// A name exactly one byte long clears the image cache and skips only its terminator, with
		// no length or image data following.
		if (idx == (offset + 1)) { // clear image.
               GameCanvas.imageCache.clear();
			idx++;

		} else {
               byte nameBytes[] = new byte[idx - offset];
			System.arraycopy(data, offset, nameBytes, 0, nameBytes.length);
               String imageName = new String(nameBytes);
			idx++; //
			// Little-endian image length; for example, 0x20 0x01 gives 288 bytes passed to
			// Image.createImage.
			int infolen = ((data[idx] & 0x00ff) + ((data[idx + 1] & 0x00ff) << 8));
			idx += 2;
			// Image =====
               GameCanvas.imageCache.put(imageName, Image.createImage(data, idx, infolen));
			idx += infolen;
		}
		return idx;
	}

	private static int parseMapRecord(byte[] data, int offset) {
		int idx = offset;

		// Layout: zero-terminated name, then a two-byte little-endian length, then that many map
		// bytes; the name and data are stored as pending map fields in GameCanvas.
		while ((data[idx] != 0) && (idx < data.length)) {
			idx++;
		}
		byte nameBytes[] = new byte[idx - offset];
		System.arraycopy(data, offset, nameBytes, 0, nameBytes.length);
          GameCanvas.pendingMapName = new String(nameBytes);
		idx++; //
		int infolen = ((data[idx] & 0x00ff) + ((data[idx + 1] & 0x00ff) << 8));
		byte[] mapData = new byte[infolen];
		idx += 2;
		System.arraycopy(data, idx, mapData, 0, infolen);
          System.out.println("map name=" + GameCanvas.pendingMapName + "; len"
                    + infolen);
          GameCanvas.pendingMapData = mapData;
		idx += infolen;
		return idx;
	}

	private static int parseCommandRecord(byte[] data, int offset) {
		int idx = offset + 1;
		// The count is a signed byte, so a value of 128 or more is negative and no records are
		// read.
		int reccount = data[offset];
		int i = 0;

          while (i < reccount) {
               int dataLength = (data[idx] & 0x00ff)
                         + ((data[idx + 1] & 0x00ff) << 8);
               int recordType = (data[idx + 2] & 0x00ff) + ((data[idx + 3] & 0x00ff) << 8);

			// Type 0xffff has a 4-byte header, a zero-terminated string and dataLength data bytes;
			// for example, dataLength 3 and string "ab" advance 3 + 5 + 2 = 10 bytes.
			if (recordType == 0xffff) {
                    dataLength = (data[idx] & 0x00ff) + ((data[idx + 1] & 0x00ff) << 8);

				// 跳过以0结尾的字符串
				int stringEnd = idx + 4;
				while ((data[stringEnd] != 0x00)) {
					stringEnd++;
				}

				idx += dataLength + 5 + (stringEnd - (idx + 4));

			} else {
               // Types 0xfffe and 0xfffd carry a two-byte id after the header, so the data starts
               // at idx + 6 and the record is dataLength + 6 bytes long.
               if (recordType == 65534) {

                              int imageId = (data[idx + 4] & 0x00ff)
                                    + ((data[idx + 5] & 0x00ff) << 8);

					short sid = (short) imageId;
					byte[] imgData = new byte[dataLength];
					System.arraycopy(data, idx + 6, imgData, 0, dataLength);
					idx += dataLength + 6;
					SpriteLoader.putImage(sid, imgData);
				} else {
                         if (recordType == 0xfffd) {
                                       int imageMapId = (data[idx + 4] & 0x00ff)
                                             + ((data[idx + 5] & 0x00ff) << 8);
						short sid = (short) imageMapId;
						byte[] imgMapData = new byte[dataLength];
						System.arraycopy(data, idx + 6, imgMapData, 0,
								dataLength);
						idx += dataLength + 6;
						SpriteLoader.putImageMap(sid, imgMapData);
					} else {
						// Any other type is skipped as a 4-byte header plus dataLength bytes.
						idx += ((data[idx] & 0x00ff) + ((data[idx + 1] & 0x00ff) << 8)) + 4;
					}

				}
			}
               i++;
		}
		return idx;
	}

	public static OutputStream getOutputStream(TunnelClient tunnelClient) {
		return tunnelClient.outputStream;
	}


	/**
	 * Returns the lastSendTime.
	 * @return int
	 */
	public static int getLastSendTime() {
		return lastSendTime;
	}

	/**
	 * @param tunnelClient
	 */
	public static byte[] buildSendPacket(TunnelClient tunnelClient)
			throws IOException {
		// The argument is not used; the packet is built from GameCanvas state alone.
		return TunnelClient.encodePacket();
	}

	/**
	 * Sets the lastActivityTime.
	 * @param lastActivityTime The lastActivityTime to set
	 * @return int
	 */
	public static int setLastActivityTime(int lastActivityTime) {
		TunnelClient.lastActivityTime = lastActivityTime;
		return TunnelClient.lastActivityTime;
	}

	/**
	 * Returns the lastActivityTime.
	 * @return int
	 */
	public static int getLastActivityTime() {
		return lastActivityTime;
	}

	/**
	 * Returns the retryCount.
	 * @return int
	 */
	public static int getRetryCount() {
		return retryCount;
	}

	/**
	 * @return int
	 */
	public static int nextRetryCount() {
		// Returns the count before the increment.
		return retryCount++;
	}

	/**
	 * @param tunnelClient
	 * @param ex
	 */
	public static void reconnectOn(TunnelClient tunnelClient, Exception ex) {
		// The exception is not used; this is just reconnect on the given client.
		tunnelClient.reconnect();
	}

	/**
	 * @param tunnelClient
	 * @param outputStream The outputStream to set
	 * @return OutputStream
	 */
	public static OutputStream setOutputStream(TunnelClient tunnelClient,
			OutputStream outputStream) {
		tunnelClient.outputStream = outputStream;
		return tunnelClient.outputStream;
	}

	/**
	 * @param tunnelClient
	 * @return StreamConnection
	 */
	public static StreamConnection getSocket(TunnelClient tunnelClient) {
		return tunnelClient.socket;
	}

	/**
	 * @param tunnelClient
	 * @param socket The socket to set
	 * @return StreamConnection
	 */
	public static StreamConnection setSocket(TunnelClient tunnelClient,
			StreamConnection socket) {
		tunnelClient.socket = socket;
		return tunnelClient.socket;
	}

	/**
	 * @param tunnelClient
	 * @param readOffset The readOffset to set
	 * @return int
	 */
	public static int setReadOffset(TunnelClient tunnelClient, int readOffset) {
		tunnelClient.readOffset = readOffset;
		return tunnelClient.readOffset;
	}

	/**
	 * @param tunnelClient
	 * @return InputStream
	 */
	public static InputStream getInputStream(TunnelClient tunnelClient) {
		return tunnelClient.inputStream;
	}

	/**
	 * @param tunnelClient
	 * @return byte[]
	 */
	public static byte[] getFrameBuffer(TunnelClient tunnelClient) {
		return tunnelClient.frameBuffer;
	}

	/**
	 * @param tunnelClient
	 * @param frameBuffer The frameBuffer to set
	 * @return byte[]
	 */
	public static byte[] setFrameBuffer(TunnelClient tunnelClient,
			byte[] frameBuffer) {
		tunnelClient.frameBuffer = frameBuffer;
		return tunnelClient.frameBuffer;
	}

	/**
	 * @param tunnelClient
	 * @return int
	 */
	public static int getReadOffset(TunnelClient tunnelClient) {
		return tunnelClient.readOffset;
	}

	/**
	 * @param tunnelClient
	 * @param count The amount to add
	 * @return int
	 */
	public static int addReadOffset(TunnelClient tunnelClient, int count) {
		// Returns the offset after adding count.
		return tunnelClient.readOffset += count;
	}

	/**
	 * @param tunnelClient
	 * @param data The data to dispatch
	 */
	public static void forwardData(TunnelClient tunnelClient, byte[] data) {
		tunnelClient.dispatchData(data);
	}

	/**
	 * @param retryCount The retryCount to set
	 * @return int
	 */
	public static int setRetryCount(int retryCount) {
		TunnelClient.retryCount = retryCount;
		return TunnelClient.retryCount;
	}

	/**
	 * @param tunnelClient
	 * @param inputStream The inputStream to set
	 * @return InputStream
	 */
	public static InputStream setInputStream(TunnelClient tunnelClient,
			InputStream inputStream) {
		tunnelClient.inputStream = inputStream;
		return tunnelClient.inputStream;
	}

}
