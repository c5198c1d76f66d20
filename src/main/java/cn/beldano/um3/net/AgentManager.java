/*
 * Wraps a NetUDP socket so its traffic can pass through a list of pluggable agents. Binding makes
 * the manager the socket's event handler and keeps the previous handler, which receives every
 * plain socket event. StartAgents starts each agent with its list position as its weight. An agent
 * that becomes usable calls SetReadyAgent, and sendData then goes through that agent, falling back
 * to the socket otherwise. Incoming datagrams are offered to the agents in list order.
 */
package cn.beldano.um3.net;

import cn.beldano.um3.data.MyApp;

import java.net.DatagramPacket;
import java.util.ArrayList;

public class AgentManager implements NetUDP.EventHandler{

	public enum AgentStatu{
		AgentisReady,
		AgentisTrying,	
		AgentisUnavailable
	}
	public interface AgentInterface{
		int StartWithAM(AgentManager am,int weight);
		int Stop();
		int ReleaseAll();
		AgentStatu getStatu();
		int getWeight();
		String getName();
		void sendData(byte[] buf,int start,int len) throws Exception;
		int onReceive(byte[] data,int len,DatagramPacket pack);
	}
	protected ArrayList<AgentInterface> agents = new ArrayList<AgentInterface>();
	public AgentInterface readyAgent = null; // 如果agent完成配置，可能会更高权重的
	protected AgentStatu status = AgentStatu.AgentisUnavailable;
	/**
	 * A later ready agent replaces the current one only if its weight is higher: readiness from
	 * weight 1 and then weight 0 keeps weight 1. Agents at list indexes above the kept weight are
	 * stopped, which relies on StartAgents giving each agent its list index as weight.
	 */
	synchronized public void SetReadyAgent(AgentInterface agent){
		if(readyAgent == null){
			readyAgent = agent;
		}else{
			if(readyAgent.getWeight() < agent.getWeight()){
				readyAgent = agent;
			}
		}
		status = AgentStatu.AgentisReady;
		for(int i= readyAgent.getWeight()+1;i<agents.size();i++){
			AgentInterface a = agents.get(i);
			a.Stop();
		}
		MyApp.myApp.audio.agentName = readyAgent.getName();
	}
	
	/**
	 * A second bind on the same socket returns the existing manager instead of wrapping the
	 * handler twice.
	 */
	public static synchronized AgentManager BindUDP(NetUDP udp){
		if(udp.agent == null){
			udp.agent = new AgentManager(udp);
		}
		return udp.agent;
	}
	public static synchronized void UnbindUDP(NetUDP udp){
		if(udp.agent !=null){
			// Restores the handler saved at bind time before the agents are released.
			udp.handler = udp.agent.old_handler;
			udp.agent.old_handler = null;
			udp.agent.ReleaseAgentAll();
			 
			udp.agent.toUmid = 0;
			udp.agent.udp = null;
			udp.agent = null;
		}
	}
	
	protected AgentManager(NetUDP udp){
		this.udp = udp;
		this.old_handler = udp.handler;
		udp.handler = this;
	}
	synchronized public void AddAgent(AgentInterface agent_add){
		if(agents.contains(agent_add) == false){
			agents.add(agent_add);
		}
	}
	
	synchronized public void RemoveAgent(AgentInterface agent_remove){
		if(agents.contains(agent_remove)){
			if(readyAgent == agent_remove){
				readyAgent = null;
				if(status == AgentStatu.AgentisReady){
					status = AgentStatu.AgentisUnavailable;
				}
			}
			agent_remove.Stop();
			agent_remove.ReleaseAll();
			agents.remove(agent_remove);
		}
	}
	synchronized public void ReleaseAgentAll(){
		StopAgents();
		for (AgentInterface a : agents) {
			a.ReleaseAll();
		}
		agents.clear();
	}
	
	public void StartAgents(int toUmid){
		// Starts only from the unavailable state, so calls made while trying or ready do nothing;
		// the agents get weights 0, 1, 2 and so on in list order.
		if(status == AgentStatu.AgentisUnavailable){
			// Stored before the agents start because they read toUmid from the manager in
			// StartWithAM.
			this.toUmid = toUmid;
			readyAgent = null;
			status = AgentStatu.AgentisTrying;
			int weight = 0;
			for (AgentInterface a : agents) {
				a.StartWithAM(this, weight);
				weight++;
			}
		}
	}
	
	public void StopAgents(){
		if(status != AgentStatu.AgentisUnavailable){
			for (AgentInterface a : agents) {
				a.Stop();
			}
			this.toUmid = 0;
			readyAgent = null;
			status = AgentStatu.AgentisUnavailable;
		}
	}
	/**
	 * Until an agent reports ready, data goes to the socket's own configured address.
	 */
	public void sendData(byte[] buf,int start,int len) throws Exception{
		if(readyAgent != null && readyAgent.getStatu() == AgentStatu.AgentisReady ){
			readyAgent.sendData(buf, start, len);
		}else{ // 此时任请使用原始的地址发送数据
			udp.sendData(buf, start, len);
		}
	}

	public int toUmid;
	public NetUDP udp;
	protected NetUDP.EventHandler old_handler;
	@Override
	public void onError(int errCode, String errStr, Exception e, Object sender) {
		if(old_handler != null){
			old_handler.onError(errCode, errStr, e, sender);
		}
	}
	@Override
	public void onReceive(byte[] data, int len) {
		if(old_handler != null){
			old_handler.onReceive( data, len);
		}
	}
	@Override
	public void onConnected() {
		if(old_handler != null){
			old_handler.onConnected();
		}
	}
	@Override
	public void onDisConnected() {
		if(old_handler != null){
			old_handler.onDisConnected();
		}
	}

	public AgentStatu getStatu(){
		return status;
	}

	/**
	 * The first agent that returns 1 claims the datagram and later agents never see it; 0 means no
	 * agent handled it.
	 */
	public int onReceive(byte[] data,int len,DatagramPacket pack) {
		// agent优先处理，处理不了才交给UDP
		for (AgentInterface a : agents) {
			if(a.onReceive(data, len, pack)==1) {
				return 1;
			}
		}
		return 0;
	}
}
