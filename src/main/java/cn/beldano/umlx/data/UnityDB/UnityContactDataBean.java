/*
 * Holds one row of the unified contact table as mutable public fields with matching getters and
 * setters. Strings default to the empty string, state to 2 and every other number to 0. A bean
 * made with the no-argument constructor and a few setters therefore carries those defaults in
 * every field left unset.
 */
package cn.beldano.umlx.data.UnityDB;

public class UnityContactDataBean {
		/**
		 * 联系人概括表中的primary id
		 */
		public String ContactID = "";
		
		/**
		 * 显示的名称
		 */
		public String Name="";
		/**
		 * 显示的号码
		 */
		public String Number="";
		/**
		 * 权值
		 */
		public int Weight;
		/**
		 * 状态
		 */
		public int Enable;
		/**
		 * 显示与否
		 */
		public int Display;
		/**
		 * 最近通信时间
		 */
		public long LAST_DATE;
		/**
		 * 他的UMID
		 */
		public int UMID;
		/**
		 * 来源：1为本地联系人，2为企业成员，3为圈子成员，4为服务器来源
		 */
		public int Outer_ID;
		/**
		 * 外键 -- 本地联系人为user的ID，企业成员为企业ID，圈子成员为圈子ID
		 */
		public String Outer_ID1="";
		/**
		 * 本地联系人为名称拼音，企业成员为部门编号
		 */
		public String Outer_ID2="";
		/**
		 *  --员工职位（job
		 */
		public String Outer_ID3="";
		/**
		 * --员工工号（staffno
		 */
		public String Outer_ID4="";
		/**
		 * 对本条记录的描述
		 */
		public String MEMO="";
		
		
		/**
		 * 是否是默认的号码---0为false,1为true
		 */
		public int isDefaultUmer;
		
		/**
		 * 是否是多个人公用一个cell
		 * 是多个人公用一个cell---1
		 * 否----0
		 */
		public int isMultiPeople;
		
		/*同步状态，默认为2*/
		public int state = 2;
		
		
		/**
		 * Leaves every field at its declared default; the DAO builds partial beans this way, such
		 * as a name lookup with only UMID set.
		 */
		public UnityContactDataBean(){
			
		}
		
		
		
		/**
		 * 构造函数
		 * @param contactID//联系人唯一id
		 * @param name//显示名称
		 * @param number//显示的号码
		 * @param weight//权值
		 * @param enable//状态，是否可用
		 * @param display//显示与否
		 * @param lAST_DATE//最近联系时间
		 * @param uMID	//umid
		 * @param outer_ID//来源标示
		 * 		//1为本地联系人，2为企业成员，3为圈子成员，4为服务器来源
		 * @param outer_ID1　//外键
		 * @param mEMO	//说明
		 * @param isDefaultUmer	//是否是默认的号码
		 * @param isMultiPeople	//是否多人公用
		 * @param state
		 */
		public UnityContactDataBean(String contactID, String name,
				String number, int weight, int enable, int display,
				long lAST_DATE, int uMID,
				int outer_ID, String outer_ID1,String outer_ID2,
				String outer_ID3,String outer_ID4,String mEMO,int isDefaultUmer,int isMultiPeople,
				int state) {
			// Assigns every argument as given, so a null string argument replaces the empty-string
			// default.
			super();
			ContactID = contactID;
			Name = name;
			Number = number;
			Weight = weight;
			Enable = enable;
			Display = display;
			LAST_DATE = lAST_DATE;
			UMID = uMID;
			Outer_ID = outer_ID;
			Outer_ID1 = outer_ID1;
			Outer_ID2 = outer_ID2;
			Outer_ID3 = outer_ID3;
			Outer_ID4 = outer_ID4;
			MEMO = mEMO;
			this.isDefaultUmer = isDefaultUmer;
			this.isMultiPeople = isMultiPeople;
			this.state = state;
		}


		public String getContactID() {
			return ContactID;
		}

		public void setContactID(String contactID) {
			ContactID = contactID;
		}

		public String getName() {
			return Name;
		}

		public void setName(String name) {
			Name = name;
		}

		public String getNumber() {
			return Number;
		}

		public void setNumber(String number) {
			Number = number;
		}

		public int getWeight() {
			return Weight;
		}

		public void setWeight(int weight) {
			Weight = weight;
		}

		public int getEnable() {
			return Enable;
		}

		public void setEnable(int enable) {
			Enable = enable;
		}

		public int getDisplay() {
			return Display;
		}

		public void setDisplay(int display) {
			Display = display;
		}

		public long getLAST_DATE() {
			return LAST_DATE;
		}

		public void setLAST_DATE(long lAST_DATE) {
			LAST_DATE = lAST_DATE;
		}

		public int getUMID() {
			return UMID;
		}

		/**
		 * Server-sourced rows are stored only when this is above 0, and UnityToUser sets the
		 * number's status to 0 only then.
		 */
		public void setUMID(int uMID) {
			UMID = uMID;
		}

		public int getOuter_ID() {
			return Outer_ID;
		}

		/**
		 * The DAO writes 1 for local contacts, 2 for staff, 3 for circle members and 4 for server
		 * sources, and uses the same value as Weight.
		 */
		public void setOuter_ID(int outer_ID) {
			Outer_ID = outer_ID;
		}

		public String getOuter_ID1() {
			return Outer_ID1;
		}

		/**
		 * Numeric ids are stored as decimal strings; a circle id 42 becomes "42". UnityToUser
		 * parses the value back only when it is all digits.
		 */
		public void setOuter_ID1(String outer_ID1) {
			Outer_ID1 = outer_ID1;
		}

		public String getOuter_ID2() {
			return Outer_ID2;
		}

		/**
		 * Holds a local contact's lowercased pinyin name with '!' removed, or a staff member's
		 * group number.
		 */
		public void setOuter_ID2(String outer_ID2) {
			Outer_ID2 = outer_ID2;
		}

		public String getOuter_ID3() {
			return Outer_ID3;
		}

		public void setOuter_ID3(String outer_ID3) {
			Outer_ID3 = outer_ID3;
		}
		
		

		
		public String getOuter_ID4() {
			return Outer_ID4;
		}

		public void setOuter_ID4(String outer_ID4) {
			Outer_ID4 = outer_ID4;
		}

		public String getMEMO() {
			return MEMO;
		}

		public void setMEMO(String mEMO) {
			MEMO = mEMO;
		}


		public int getIsDefaultUmer() {
			return isDefaultUmer;
		}


		/**
		 * Set to 1 only on the default number of a local contact.
		 */
		public void setIsDefaultUmer(int isDefaultUmer) {
			this.isDefaultUmer = isDefaultUmer;
		}


		public int getIsMultiPeople() {
			return isMultiPeople;
		}


		public void setIsMultiPeople(int isMultiPeople) {
			this.isMultiPeople = isMultiPeople;
		}


		public int getState() {
			return state;
		}


		/**
		 * Starts at 2, and the DAO never changes it.
		 */
		public void setState(int state) {
			this.state = state;
		}
}
