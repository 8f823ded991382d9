/**
 * Holds one timed event decoded from a comma-separated server line. parse reads the event type
 * from character 6 and tokenizes from character 8 through the shared StringUtil tokenizer. It
 * fills only the fields that type carries, so callers must read fields according to type. Fields a
 * type does not touch keep their earlier values: -1 for actorSequence and effectGraphicId at
 * first, and Java defaults for the rest.
 */
public final class ServerMessage {
	public char type;
	public int startTime;
	public int actorId;
	public int targetId;
	public int actorSequence;
	public int effectGraphicId;
	public int effectSequence;
	public String text;
	public String hpText;
	public String mpText;
	public int gridX;
	public int gridY;
	public int tileSize;
	public int duration;
	public String facing;

	public ServerMessage() {
		super();
		// These stay -1 when a message leaves the optional sequence and graphic tokens empty or
		// absent.
		this.actorSequence = -1;
		this.effectGraphicId = -1;
	}

	/**
	 * Required numeric tokens throw NumberFormatException when they are missing or not numeric,
	 * and parse does not catch it.
	 */
	public final void parse(final String s, final int now) {
		this.type = s.charAt(6);
		// StringUtil holds the tokenizer state, so every nextToken call below depends on this call
		// and on no other tokenize running in between.
		StringUtil.tokenize(s, 8, ",");
		// The first token is a delay added to now: with now 500 and token 20, startTime is 520.
		this.startTime = now + Integer.parseInt(StringUtil.nextToken());
		if (this.type == '0') {
			this.actorId = Integer.parseInt(StringUtil.nextToken());
			this.hpText = StringUtil.nextToken();
			this.mpText = StringUtil.nextToken();
			this.text = StringUtil.nextToken();
			final String valueA = StringUtil.nextToken();
			final String valueB = StringUtil.nextToken();
			final String valueC = StringUtil.nextToken();
			// An empty or missing optional token leaves its field unchanged instead of throwing.
			if (valueA != null && valueA.length() > 0) {
				this.actorSequence = Integer.parseInt(valueA);
			}
			if (valueB != null && valueB.length() > 0) {
				this.effectGraphicId = Integer.parseInt(valueB);
			}
			if (valueC != null && valueC.length() > 0) {
				this.effectSequence = Integer.parseInt(valueC);
			}
		} else if (this.type == '1') {
			this.actorId = Integer.parseInt(StringUtil.nextToken());
			this.targetId = Integer.parseInt(StringUtil.nextToken());
			this.text = StringUtil.nextToken();
		} else if (this.type == '2') {
			this.actorId = Integer.parseInt(StringUtil.nextToken());
			final String valueA = StringUtil.nextToken();
			final String valueB = StringUtil.nextToken();
			final String valueC = StringUtil.nextToken();
			if (valueA != null && valueA.length() > 0) {
				this.actorSequence = Integer.parseInt(valueA);
			}
			if (valueB != null && valueB.length() > 0) {
				this.effectGraphicId = Integer.parseInt(valueB);
			}
			if (valueC != null && valueC.length() > 0) {
				this.effectSequence = Integer.parseInt(valueC);
			}
			// Type 2 carries the same fields as type 0, but with the three optional numbers before
			// the texts.
			this.hpText = StringUtil.nextToken();
			this.mpText = StringUtil.nextToken();
			this.text = StringUtil.nextToken();
		} else if (this.type == '3') {
			this.actorId = Integer.parseInt(StringUtil.nextToken());
			this.targetId = Integer.parseInt(StringUtil.nextToken());
			final String valueA = StringUtil.nextToken();
			final String valueB = StringUtil.nextToken();
			final String valueC = StringUtil.nextToken();
			if (valueA != null && valueA.length() > 0) {
				this.actorSequence = Integer.parseInt(valueA);
			}
			if (valueB != null && valueB.length() > 0) {
				this.effectGraphicId = Integer.parseInt(valueB);
			}
			if (valueC != null && valueC.length() > 0) {
				this.effectSequence = Integer.parseInt(valueC);
			}
			this.text = StringUtil.nextToken();
		} else if (this.type == '4') {
			this.actorId = Integer.parseInt(StringUtil.nextToken());
		} else if (this.type == '5') {
			this.actorId = Integer.parseInt(StringUtil.nextToken());
		} else if (this.type == '6') {
			this.actorId = Integer.parseInt(StringUtil.nextToken());
		} else if (this.type == '7') {
			this.text = StringUtil.nextToken();
			this.duration = Integer.parseInt(StringUtil.nextToken());
		} else if (this.type == '8') {
			// Types 8 and e take everything after the first comma of the whole line, and any later
			// commas stay inside the text.
			this.text = s.substring(s.indexOf(",") + 1);
		} else if (this.type == 'e') {
			this.text = s.substring(s.indexOf(",") + 1);
		} else if (this.type == 'a') {
			final String valueA = StringUtil.nextToken();
			final String valueB = StringUtil.nextToken();
			final String valueC = StringUtil.nextToken();
			if (valueA != null && valueA.length() > 0) {
				this.actorSequence = Integer.parseInt(valueA);
			}
			if (valueB != null && valueB.length() > 0) {
				this.effectGraphicId = Integer.parseInt(valueB);
			}
			if (valueC != null && valueC.length() > 0) {
				this.effectSequence = Integer.parseInt(valueC);
			}
			this.actorId = Integer.parseInt(StringUtil.nextToken());
			this.tileSize = Integer.parseInt(StringUtil.nextToken());
		} else if (this.type == 'b') {
			final String valueA = StringUtil.nextToken();
			final String valueB = StringUtil.nextToken();
			final String valueC = StringUtil.nextToken();
			if (valueA != null && valueA.length() > 0) {
				this.actorSequence = Integer.parseInt(valueA);
			}
			if (valueB != null && valueB.length() > 0) {
				this.effectGraphicId = Integer.parseInt(valueB);
			}
			if (valueC != null && valueC.length() > 0) {
				this.effectSequence = Integer.parseInt(valueC);
			}
			// Blank grid tokens fall back to fixed defaults through parseGridX and parseGridY.
			this.gridX = parseGridX(StringUtil.nextToken());
			this.gridY = parseGridY(StringUtil.nextToken());
		} else if (this.type != 'c') {
			if (this.type == 's') {
				this.text = StringUtil.nextToken();
				this.gridX = parseGridX(StringUtil.nextToken());
				this.gridY = parseGridY(StringUtil.nextToken());
			} else if (this.type == 'z') {
				this.actorId = Integer.parseInt(StringUtil.nextToken());
				this.text = StringUtil.nextToken();
				if (this.text != null && "".equals(this.text)) {
				}
			} else if (this.type == 'x') {
				this.actorId = Integer.parseInt(StringUtil.nextToken());
				this.gridX = parseGridX(StringUtil.nextToken());
				this.gridY = parseGridY(StringUtil.nextToken());
				this.duration = Integer.parseInt(StringUtil.nextToken());
				this.facing = StringUtil.nextToken();
			} else if (this.type == 'r') {
				final String actorIdText;
				// A blank or missing actor token gives -1 instead of an exception.
				if ((actorIdText = StringUtil.nextToken()) != null && !"".equals(actorIdText)) {
					this.actorId = Integer.parseInt(actorIdText);
				} else {
					this.actorId = -1;
				}
				this.duration = Integer.parseInt(StringUtil.nextToken());
			} else if (this.type == 'y') {
				this.actorId = Integer.parseInt(StringUtil.nextToken());
				final String value = StringUtil.nextToken();
				// The third token picks the target: exactly m stores the value as MP text,
				// anything else as HP text. If the third token is missing, this line throws
				// NullPointerException.
				if (StringUtil.nextToken().equals("m")) {
					this.mpText = value;
				} else {
					this.hpText = value;
				}
			} else if (this.type == 'q') {
				// Type q reuses gridX for its single number and has no default for a blank token.
				this.gridX = Integer.parseInt(StringUtil.nextToken());
			}
		}
		// Blank HP and MP texts become null, so callers need only one check for no value.
		if ("".equals(this.hpText)) {
			this.hpText = null;
		}
		if ("".equals(this.mpText)) {
			this.mpText = null;
		}
	}

	/**
	 * Returns 33 for a null or empty token, otherwise the parsed number.
	 */
	private static int parseGridX(final String s) {
		if (s != null && !"".equals(s)) {
			return Integer.parseInt(s);
		}
		return 33;
	}

	/**
	 * Same rule as parseGridX, with 39 as the default.
	 */
	private static int parseGridY(final String s) {
		if (s != null && !"".equals(s)) {
			return Integer.parseInt(s);
		}
		return 39;
	}
}
