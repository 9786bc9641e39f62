/*
 * Holds the details read about one printer's network port as four independent strings: the full
 * text seen, the printer name, and the port's IP and MAC addresses. Each setter stores its value
 * as given, and each getter returns it unchanged, or null until it is set.
 */
package selvilor;

public class SearchPortInfo {
	
	private String Allinfo;	//查看到的完整信息
	private String Prt_name;	//打印机名称
	private String IP_address;	//网口的地址
	private String MAC_address;		//网口MAC地址
	
	//查看到的完整信息
	public void SetAllinfo(String allinfo){
		this.Allinfo = allinfo;
	}
	
	//打印机名称
	public void SetPrtName(String prt_name){
		this.Prt_name = prt_name;
	}

	//网口的地址
	public void SetIPAddress(String IP_address){
		this.IP_address = IP_address;
	}

	//网口MAC地址
	public void SetMACAddress(String MAC_address){
		this.MAC_address = MAC_address;
	}

	//查看到的完整信息
	public String GetAllinfo(){
		return this.Allinfo;
	}
	
	//打印机名称
	public String GetPrtName(){
		return this.Prt_name;
	}

	//网口的地址
	public String GetIPAddress(){
		return this.IP_address;
	}

	//网口MAC地址
	public String GetMACAddress(){
		return this.MAC_address;
	}
}
