package cn.com.heaton.coolshoe.base.ble;

public class BleCommand {
	public int command;
	public int value;

	public BleCommand(int command, int value) {
		this.command = command;
		this.value = value;
	}

	// Commands are equal when their command codes match, regardless of value
	@Override
	public boolean equals(Object o) {
		// An Integer argument is compared directly with the command code.
		if (null != o) {
			if (o instanceof BleCommand) {
				return command == ((BleCommand) o).command;
			} else if (o instanceof Integer) {
				return command == (Integer) o;
			}
		}
		// Anything else falls back to identity comparison.
		return super.equals(o);
	}
}
