/*
 * Callback that receives a service command's response code and response object.
 */
package com.connectsdk.service.airplay;

import com.connectsdk.service.command.ServiceCommand;

public interface SocketResponseListener {
	public void getSocketResponseResult(ServiceCommand command, int responseCode, Object responseObject);
}
