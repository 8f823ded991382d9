public final class ServerMessage {
	public char type;
	public int startTime;
	public int amount;
	public int index;
	public int optionalA;
	public int optionalB;
	public int optionalC;
	public String text;
	public String subText;
	public String alternateText;
	public int rangeMin;
	public int rangeMax;
	public int extraValue;
	public int secondary;
	public String dataText;

	public ServerMessage() {
		super();
		this.optionalA = -1;
		this.optionalB = -1;
	}

	public final void parse(final String s, final int now) {
		this.type = s.charAt(6);
		StringUtil.tokenize(s, 8, ",");
		this.startTime = now + Integer.parseInt(StringUtil.nextToken());
		if (this.type == '0') {
			this.amount = Integer.parseInt(StringUtil.nextToken());
			this.subText = StringUtil.nextToken();
			this.alternateText = StringUtil.nextToken();
			this.text = StringUtil.nextToken();
			final String valueA = StringUtil.nextToken();
			final String valueB = StringUtil.nextToken();
			final String valueC = StringUtil.nextToken();
			if (valueA != null && valueA.length() > 0) {
				this.optionalA = Integer.parseInt(valueA);
			}
			if (valueB != null && valueB.length() > 0) {
				this.optionalB = Integer.parseInt(valueB);
			}
			if (valueC != null && valueC.length() > 0) {
				this.optionalC = Integer.parseInt(valueC);
			}
		} else if (this.type == '1') {
			this.amount = Integer.parseInt(StringUtil.nextToken());
			this.index = Integer.parseInt(StringUtil.nextToken());
			this.text = StringUtil.nextToken();
		} else if (this.type == '2') {
			this.amount = Integer.parseInt(StringUtil.nextToken());
			final String valueA = StringUtil.nextToken();
			final String valueB = StringUtil.nextToken();
			final String valueC = StringUtil.nextToken();
			if (valueA != null && valueA.length() > 0) {
				this.optionalA = Integer.parseInt(valueA);
			}
			if (valueB != null && valueB.length() > 0) {
				this.optionalB = Integer.parseInt(valueB);
			}
			if (valueC != null && valueC.length() > 0) {
				this.optionalC = Integer.parseInt(valueC);
			}
			this.subText = StringUtil.nextToken();
			this.alternateText = StringUtil.nextToken();
			this.text = StringUtil.nextToken();
		} else if (this.type == '3') {
			this.amount = Integer.parseInt(StringUtil.nextToken());
			this.index = Integer.parseInt(StringUtil.nextToken());
			final String valueA = StringUtil.nextToken();
			final String valueB = StringUtil.nextToken();
			final String valueC = StringUtil.nextToken();
			if (valueA != null && valueA.length() > 0) {
				this.optionalA = Integer.parseInt(valueA);
			}
			if (valueB != null && valueB.length() > 0) {
				this.optionalB = Integer.parseInt(valueB);
			}
			if (valueC != null && valueC.length() > 0) {
				this.optionalC = Integer.parseInt(valueC);
			}
			this.text = StringUtil.nextToken();
		} else if (this.type == '4') {
			this.amount = Integer.parseInt(StringUtil.nextToken());
		} else if (this.type == '5') {
			this.amount = Integer.parseInt(StringUtil.nextToken());
		} else if (this.type == '6') {
			this.amount = Integer.parseInt(StringUtil.nextToken());
		} else if (this.type == '7') {
			this.text = StringUtil.nextToken();
			this.secondary = Integer.parseInt(StringUtil.nextToken());
		} else if (this.type == '8') {
			this.text = s.substring(s.indexOf(",") + 1);
		} else if (this.type == 'e') {
			this.text = s.substring(s.indexOf(",") + 1);
		} else if (this.type == 'a') {
			final String valueA = StringUtil.nextToken();
			final String valueB = StringUtil.nextToken();
			final String valueC = StringUtil.nextToken();
			if (valueA != null && valueA.length() > 0) {
				this.optionalA = Integer.parseInt(valueA);
			}
			if (valueB != null && valueB.length() > 0) {
				this.optionalB = Integer.parseInt(valueB);
			}
			if (valueC != null && valueC.length() > 0) {
				this.optionalC = Integer.parseInt(valueC);
			}
			this.amount = Integer.parseInt(StringUtil.nextToken());
			this.extraValue = Integer.parseInt(StringUtil.nextToken());
		} else if (this.type == 'b') {
			final String valueA = StringUtil.nextToken();
			final String valueB = StringUtil.nextToken();
			final String valueC = StringUtil.nextToken();
			if (valueA != null && valueA.length() > 0) {
				this.optionalA = Integer.parseInt(valueA);
			}
			if (valueB != null && valueB.length() > 0) {
				this.optionalB = Integer.parseInt(valueB);
			}
			if (valueC != null && valueC.length() > 0) {
				this.optionalC = Integer.parseInt(valueC);
			}
			this.rangeMin = parseRangeMin(StringUtil.nextToken());
			this.rangeMax = parseRangeMax(StringUtil.nextToken());
		} else if (this.type != 'c') {
			if (this.type == 's') {
				this.text = StringUtil.nextToken();
				this.rangeMin = parseRangeMin(StringUtil.nextToken());
				this.rangeMax = parseRangeMax(StringUtil.nextToken());
			} else if (this.type == 'z') {
				this.amount = Integer.parseInt(StringUtil.nextToken());
				this.text = StringUtil.nextToken();
				if (this.text != null && "".equals(this.text)) {
				}
			} else if (this.type == 'x') {
				this.amount = Integer.parseInt(StringUtil.nextToken());
				this.rangeMin = parseRangeMin(StringUtil.nextToken());
				this.rangeMax = parseRangeMax(StringUtil.nextToken());
				this.secondary = Integer.parseInt(StringUtil.nextToken());
				this.dataText = StringUtil.nextToken();
			} else if (this.type == 'r') {
				final String amountText;
				if ((amountText = StringUtil.nextToken()) != null && !"".equals(amountText)) {
					this.amount = Integer.parseInt(amountText);
				} else {
					this.amount = -1;
				}
				this.secondary = Integer.parseInt(StringUtil.nextToken());
			} else if (this.type == 'y') {
				this.amount = Integer.parseInt(StringUtil.nextToken());
				final String value = StringUtil.nextToken();
				if (StringUtil.nextToken().equals("m")) {
					this.alternateText = value;
				} else {
					this.subText = value;
				}
			} else if (this.type == 'q') {
				this.rangeMin = Integer.parseInt(StringUtil.nextToken());
			}
		}
		if ("".equals(this.subText)) {
			this.subText = null;
		}
		if ("".equals(this.alternateText)) {
			this.alternateText = null;
		}
	}

	private static int parseRangeMin(final String s) {
		if (s != null && !"".equals(s)) {
			return Integer.parseInt(s);
		}
		return 33;
	}

	private static int parseRangeMax(final String s) {
		if (s != null && !"".equals(s)) {
			return Integer.parseInt(s);
		}
		return 39;
	}
}
