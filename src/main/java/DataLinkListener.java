/**
 * Callbacks the link layer fires on packet traffic and link state changes.
 */
public interface DataLinkListener {

	public void dataSent();

	public void dataReceived();

	public void enabled();

	public void disabled();
}
