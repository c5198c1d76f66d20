/*
 * An empty serializable type with a fixed serialVersionUID of 1.
 */
package cn.beldano.um3.data.message;

import java.io.Serializable;

public class MessageBean  implements Serializable{

	private static final long serialVersionUID = 1L;

}
