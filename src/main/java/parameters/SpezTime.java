package parameters;

/*
 * Class for the TIME parameter, which is not evaluated yet
 */
public class SpezTime {

	public SpezTime(){
	}
}
