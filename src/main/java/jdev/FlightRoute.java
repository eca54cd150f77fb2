/*
 * Models one airline route through a list of airports, its figures, and how it shares traffic with
 * competing routes. A route with more than two stops holds one sub-route for each pair of its
 * stops, and that route's figures are the sum of its sub-routes. The public constructors take
 * stands and cash from the company, edit asks the host for new settings, and calculate works out
 * figures and adds them to the owner's totals. save and load use one field order and store linked
 * routes as codes, which resolveLinks turns back into objects once every airline's flights are
 * loaded. detach removes the route from its partners' link lists, and paint draws its legs on a
 * regional map.
 */
package jdev;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class FlightRoute{
	/**
	 * Between load and this call, linkedRoutes holds code strings. This replaces each code with
	 * the matching route object, drops codes with no match, and then does the same for each
	 * sub-route. It must run after all airlines' flights exist, or matches will be missed.
	 */
	public final void resolveLinks(){
		Vector aV=new Vector();
		try{
			for(int i=0; i<linkedRoutes.size(); i++){
				String str=(String)linkedRoutes.elementAt(i);
				// after a two-char prefix: airline number * 1000 + flight number, both 1-based
				int code=Integer.parseInt(str.substring(2, str.length()));
				// Routes are found by code, since closing a route moves the later ones. Codes may
				// repeat and a sub-route carries its parent's code, so a route or sub-route that
				// this one matches comes before any other of that code.
				Vector v=(this.network.findAirline(code/1000-1)).flights;
				FlightRoute r=null;
				for(int j=0; j<v.size(); j++){
					FlightRoute f=(FlightRoute)v.elementAt(j);
					if(!f.code.equals(str))continue;
					if(r==null||GameManager.sameRoute(this, f))r=f;
					for(int k=0; f.subRoutes!=null&&k<f.subRoutes.size(); k++)
						if(GameManager.sameRoute(this, (FlightRoute)f.subRoutes.elementAt(k)))
							r=(FlightRoute)f.subRoutes.elementAt(k);
				}
				if(r!=null)aV.addElement(r);
			}
		}catch(NumberFormatException numberformatexception){}
		linkedRoutes=aV;
		if(subRoutes==null)return;
		for(int i=0; i<subRoutes.size(); i++){
			FlightRoute r=(FlightRoute)subRoutes.elementAt(i);
			r.resolveLinks();
		}
	}
	public final void calculate(){
		// A route with sub-routes gets its figures only as the sum of its sub-routes. Those sums
		// replace whatever the parent held before.
		if(this.subRoutes!=null){
			this.revenue=this.totalCost=this.profit=this.adCost=this.serviceCost=this.passengers=0;
			for(int i=0; i<this.subRoutes.size(); i++)
				((FlightRoute)this.subRoutes.elementAt(i)).addToParent();
			return;
		}
		// Base demand comes from firstLegTime of the stops, and this is the figure when no route
		// is linked.
		int p=GameManager.firstLegTime(this.stops);
		if(this.linkedRoutes.size()>0){
			int sl=this.serviceLevel;
			int al=this.adLevel;
			int d=this.discount;
			for(int i=0; i<this.linkedRoutes.size(); i++){
				FlightRoute r=(FlightRoute)this.linkedRoutes.elementAt(i);
				sl+=r.serviceLevel;
				al+=r.adLevel; 
				d+=r.discount;
			}
			// Each integer term is truncated on its own. Example: this route has service 50, ad 50
			// and discount 100, and one linked route has the same. Then sl=100, al=100, d=200, and
			// the factor is 10+10+60*100/200=30, which gives 50. Demand is halved. A higher
			// discount percentage on partner routes raises this route's share.
			p=p*(20*this.serviceLevel/sl+20*this.adLevel/al+60*(d-this.discount)/d)/100;
		}
		// Capacity is seats (planeSpecs column 1) times weekly frequency times 12, and demand
		// above it is cut off.
		this.capacity=this.network.planeSpecs[this.planeModel][1]*this.frequency*12;
		if(p>this.capacity)p=this.capacity;
		this.passengers=p;
		this.revenue=this.passengers*this.ticketPrice;
		this.adCost=10000*this.adLevel;
		this.serviceCost=10000*this.serviceLevel;
		this.fuelCost=this.network.planeSpecs[this.planeModel][2]*12*
				 this.frequency*this.distance*this.network.level;
		this.maintenanceCost=this.network.planeSpecs[this.planeModel][3]*12*10000;
		this.totalCost=this.fuelCost+this.maintenanceCost+this.adCost+this.serviceCost;
		this.profit=this.revenue-this.totalCost;
		// Passengers are at most capacity at this point, so the percentage stays within 0..100 and
		// fits in a byte.
		this.loadFactor=(byte)(100*this.passengers/this.capacity);
		// Owner totals are only ever added to, so calling this twice without clearing them counts
		// the route twice. Routes with sub-routes return early and never reach this point, so only
		// leaf routes feed the owner.
		this.owner.routeRevenue+=this.revenue;
		this.owner.routeCost+=this.totalCost;
		this.owner.routeProfit+=this.profit;
		this.owner.adCost+=this.adCost;
		this.owner.serviceCost+=this.serviceCost;
		this.owner.passengers+=this.passengers;
	}
	/**
	 * Reads fields in exactly the order save writes them. Sub-routes are read recursively with
	 * this route as parent. Linked routes are left as code strings until resolveLinks.
	 */
	public final void load(DataInputStream datainputstream, FlightRoute flightroute)
		throws Exception{
		this.parent=flightroute;
		this.code=datainputstream.readUTF();
		byte count=datainputstream.readByte();
		for(int i=0; i<count; i++){
			byte cityIndex=datainputstream.readByte();
			// Stops are saved as airport indexes into network.cities.
			this.stops.addElement(this.network.cities[cityIndex]);
		}
		this.kind=datainputstream.readByte();
		this.frequency=datainputstream.readByte();
		this.planeModel=datainputstream.readByte();
		this.planeCount=datainputstream.readByte();
		this.ticketPrice=datainputstream.readShort();
		this.passengers=datainputstream.readInt();
		this.capacity=datainputstream.readInt();
		this.distance=datainputstream.readShort();
		this.serviceLevel=datainputstream.readByte();
		this.adLevel=datainputstream.readByte();
		this.totalCost=datainputstream.readInt();
		this.revenue=datainputstream.readInt();
		this.profit=datainputstream.readInt();
		this.adCost=datainputstream.readInt();
		this.serviceCost=datainputstream.readInt();
		this.fuelCost=datainputstream.readInt();
		this.maintenanceCost=datainputstream.readInt();
		this.loadFactor=datainputstream.readByte();
		this.discount=datainputstream.readShort();
		byte ownerIndex=datainputstream.readByte();
		// A saved index of -1 means the route has no owner.
		this.owner=ownerIndex<0 ? null : this.network.findAirline(ownerIndex);
		count=datainputstream.readByte();
		// subRoutes stays null when the count is 0, and other methods use that null to tell a
		// route with sub-routes from one without.
		if(count>0)this.subRoutes=new Vector();
		for(int i=0; i<count; i++){
			FlightRoute newRoute = new FlightRoute(this.network);
            newRoute.load(datainputstream, this);
			this.subRoutes.addElement(newRoute);
		}
		count=datainputstream.readByte();
		this.linkedRoutes=new Vector();
		for(int i=0; i<count; i++)
			this.linkedRoutes.addElement(datainputstream.readUTF());
	}
	/**
	 * Asks the host for plane model, plane count and weekly flights (only when kind is not 2),
	 * then for the fare discount, service level and ad level. Each prompt repeats until it gets a
	 * positive answer, and the settings are applied only if the user confirms.
	 */
	public final void edit(){//航线编辑
		int fewestStands=10, h=0, rangeNeed=-1;
		Airport airport=(Airport)this.stops.elementAt(0);
		int model=this.planeModel, count=this.planeCount, perWeek=this.frequency, c4=0;
		// The longest leg decides the range a plane model must reach (planeSpecs column 4).
		rangeNeed=this.network.maxLegDistance(this.stops);
		if(this.kind!=2){
			model=count=perWeek=-1;
			// The route's current planes go back into the owner's pool, so its present model and
			// count can be chosen again.
			this.owner.planes[this.planeModel]+=this.planeCount;
			while(h==0){
				if((model=this.network.host.selectSlot(this.owner.planes))>=0){
					if(this.network.planeSpecs[model][4]<rangeNeed)
						this.network.host.showListItem(
							 "\u822a\u7a0b\u4e0d\u591f", this.network.myAirline.index);
					else h=1;
				}
			}
			h=0;
			for(int i=0; i<this.stops.size(); i++){
				Airport stop=(Airport)this.stops.elementAt(i);
				// Stands are returned the same way. fewestStands becomes the smallest rented count
				// over all stops, starting from 10.
				stop.stands[this.owner.index]+=this.frequency;
				if(stop.getRented(this.owner)<fewestStands)
					fewestStands=stop.getRented(this.owner);
			}
			while(h==0){
				if((count=this.network.host
					 .inputNumber("\u4f7f\u7528\u98de\u673a\u6570\u91cf", "", null, 0, 1,
								  this.owner.planes[model]))>0)
					h=1;
			}
			h=0;
			// c4 first holds the total route distance, in the same units as the distance field.
			for(int i=0; i<this.stops.size()-1; i++)
				c4+=this.network.distances[((Airport)this.stops.elementAt(i)).nameIndex]
										  [((Airport)this.stops.elementAt(i+1)).nameIndex]*100;
			// Caps weekly flights by distance and plane count. Example: a distance of 3000 with 2
			// planes allows 4*2=8, which is then capped by fewestStands and by 10.
			c4=c4<=2000 ? 7*count : c4<=4000 ? 4*count : c4<=8000 ? 2*count : count;
			if(c4>fewestStands)c4=fewestStands;
			if(c4>10)c4=10;
			while(h==0){
				if((perWeek=this.network.host
					 .inputNumber("\u6bcf\u5468\u73ed\u6b21", "", null, 0, 1, c4))>0)
					h=1;
			}
		}
		h=0;
		Airport airport1=(Airport)this.stops.elementAt(this.stops.size()-1);
		// The travel time between the two end airports is the base fare, and the discount
		// percentage scales it.
		int fare=this.network.travelTime(airport, airport1);
		while(h==0){
			if(this.stops.size()>2){
				if((c4=this.network.host
					 .inputNumber("\u7968\u4ef7\u6298\u6263", "\u6298\u6263(50%-150%)",
								  null, 0, 50, 150))>0)
					h=1;
			}else{
				if((c4=this.network.host
					 .inputNumber("\u7968\u4ef7\u6298\u6263", "\u6298\u6263(50%-150%)",
								  "\u7968\u4ef7", fare/100, 50, 150))>0)
					h=1;
			}
		}
		h=0;
		int service=-1;
		while(h==0){
			if((service=this.network.host
				 .inputNumber("\u670d\u52a1\u7b49\u7ea7", "1-100",
							  null, 0, 0, 100))>0)
				h=1;
		}
		h=0;
		int ad=-1;
		while(h==0){
			if((ad=this.network.host
				 .inputNumber("\u5e7f\u544a\u7b49\u7ea7", "1-100",
							  null, 0, 0, 100))>0)
				h=1;
		}
		if(this.network.host.confirm("\u662f\u5426\u4fee\u6539\uff1f")){
			this.discount=(short)c4;
			// Example: base fare 2000 with discount 80 gives a ticket price of 1600.
			this.ticketPrice=(short)(c4*fare/100);
			this.capacity=this.network.planeSpecs[model][1]*perWeek*12;
			this.adLevel=(byte)ad;
			this.serviceLevel=(byte)service;
			if(this.kind!=2){
				this.planeModel=(byte)model;
				this.planeCount=(byte)count;
				this.frequency=(byte)perWeek;
				if(this.subRoutes!=null){
					for(int i=0; i<this.subRoutes.size(); i++){
						FlightRoute route=(FlightRoute)this.subRoutes.elementAt(i);
						route.planeModel=(byte)model;
						route.planeCount=(byte)count;
						route.frequency=(byte)perWeek;
						route.discount=(short)c4;
						// Each sub-route's price uses the time over its own stops, not the
						// parent's base fare.
						route.ticketPrice=(short)(c4*this.network.routeTime(route.stops)/100);
						route.capacity=this.network.planeSpecs[model][1]*perWeek*12;
						route.adLevel=(byte)ad;
						route.serviceLevel=(byte)service;
					}
				}
			}
		}
		// Takes back planes and stands for whatever settings the route now holds, new or old. This
		// undoes the release done before the prompts.
		if(this.kind!=2){
			this.owner.planes[this.planeModel]-=this.planeCount;
			for(int i=0; i<this.stops.size(); i++){
				airport=(Airport)this.stops.elementAt(i);
				airport.stands[this.owner.index]-=this.frequency;
			}
		}
	}
	/**
	 * Computes this sub-route's own figures, then adds six of them to the parent. It relies on the
	 * parent having zeroed those fields first, as calculate does.
	 */
	private void addToParent(){
		this.calculate();
		this.parent.revenue+=this.revenue;
		this.parent.totalCost+=this.totalCost;
		this.parent.profit+=this.profit;
		this.parent.adCost+=this.adCost;
		this.parent.serviceCost+=this.serviceCost;
		this.parent.passengers+=this.passengers;
	}
	public final void detach(){
		// Removes itself from each partner's list so no route keeps a reference to this one.
		// Other routes link to the sub-routes of a route with stops, so those go too.
		if(this.subRoutes!=null){
			for(int i=0; i<this.subRoutes.size(); i++)
				((FlightRoute)this.subRoutes.elementAt(i)).detach();
		}
		// removeElement finds this route by equals, which FlightRoute does not override, so
		// matching is by identity.
		for(int i=0; i<this.linkedRoutes.size(); i++){
			FlightRoute r=(FlightRoute)this.linkedRoutes.elementAt(i);
			r.linkedRoutes.removeElement(this);
		}
		this.linkedRoutes.removeAllElements();
		this.stops.removeAllElements();
		this.parent=null;
		this.owner=null;
	}
	/**
	 * Ignores self and duplicates by identity, then repeats the link on the parent. A top route
	 * therefore collects every link of its sub-routes, and the recursion ends where parent is
	 * null.
	 */
	public final void addLink(FlightRoute r){
		if(r==this)return;
		for(int i=0; i<this.linkedRoutes.size(); i++){
			if(this.linkedRoutes.elementAt(i)==r)return;
		}
		this.linkedRoutes.addElement(r);
		if(this.parent!=null)
			this.parent.addLink(r);
	}
	public final int showInfo(){
		// Labels are the lines of host string 17. The values array runs parallel to them and
		// expects at least 15 rows.
		String str[]=GameCanvas.splitLines(this.network.host.strings[17]);
		String str1[],
			   str2[];
		// Each linked route after the first gets an extra row with a blank label.
		if(this.linkedRoutes.size()>1){
			str1=new String[str.length+this.linkedRoutes.size()-1];
			for(int i=0; i<str.length; i++)
				str1[i]=str[i];
			for(int i=str.length; i<str1.length; i++)
				str1[i]="";
		}else str1=str;
		str2=new String[str1.length];
		str2[0]=this.code;
		str2[1]=GameCanvas.splitLines(this.network.host.strings[9])[this.planeModel];
		str2[2]=this.planeCount+"";
		str2[3]=this.frequency+"";
		str2[4]=this.distance+"";
		// A route with sub-routes has no single price. For discount, service and ad it shows the
		// value only when every sub-route agrees.
		if(this.subRoutes==null||this.subRoutes.size()<=0){
			str2[5]=this.ticketPrice+"";
			str2[6]=this.discount+"%";
			str2[7]=this.serviceLevel+"";
			str2[8]=this.adLevel+"";
		}else{
			str2[5]="-";
			for(int i=6; i<9; i++)
				str2[i]=summarize(i);
		}
		str2[9]=this.passengers+"";
		str2[10]=this.loadFactor+"%";
		str2[11]=this.revenue+"";
		str2[12]=this.totalCost+"";
		str2[13]=this.profit+"";
		if(this.linkedRoutes.size()>0){
			for(int i=0; i<this.linkedRoutes.size(); i++)
				str2[14+i]=((FlightRoute)this.linkedRoutes.elementAt(i)).toString();
		}else str2[14]="\u65e0";
		return this.network.host
				.runRankingSimple(this.toString(), str1, str2);
	}
	/**
	 * Returns the value shared by all sub-routes, or "-" as soon as two differ. Example: discounts
	 * 90 and 90 give "90%", while 90 and 80 give "-". Only the discount row gets the percent sign.
	 */
	private String summarize(int i){
		String summary="-";
		short seed=-1;
		for(int j=0; j<this.subRoutes.size(); j++){
			FlightRoute route=(FlightRoute)this.subRoutes.elementAt(j);
			short result=0;
			switch(i){
				case 6: result=route.discount; break;
				case 7: result=route.serviceLevel; break;
				case 8: result=route.adLevel; break;
			}
			if(seed<0)seed=result;
			else if(seed!=result)return summary;
		}
		return seed+(i==6 ? "%" : "");
	}
	public final void save(DataOutputStream datautputstream)
		throws Exception{
		datautputstream.writeUTF(this.code);
		datautputstream.writeByte(this.stops.size());
		for(int i=0; i<this.stops.size(); i++)
			datautputstream.writeByte(((Airport)this.stops.elementAt(i)).nameIndex);
		datautputstream.writeByte(this.kind);
		datautputstream.writeByte(this.frequency);
		datautputstream.writeByte(this.planeModel);
		datautputstream.writeByte(this.planeCount);
		datautputstream.writeShort(this.ticketPrice);
		datautputstream.writeInt(this.passengers);
		datautputstream.writeInt(this.capacity);
		datautputstream.writeShort(this.distance);
		datautputstream.writeByte(this.serviceLevel);
		datautputstream.writeByte(this.adLevel);
		datautputstream.writeInt(this.totalCost);
		datautputstream.writeInt(this.revenue);
		datautputstream.writeInt(this.profit);
		datautputstream.writeInt(this.adCost);
		datautputstream.writeInt(this.serviceCost);
		datautputstream.writeInt(this.fuelCost);
		datautputstream.writeInt(this.maintenanceCost);
		datautputstream.writeByte(this.loadFactor);
		datautputstream.writeShort(this.discount);
		// Mirrors load: an owner of null is written as -1, and sub-routes are written recursively
		// in place.
		datautputstream.writeByte(this.owner==null ? -1 : this.owner.index);
		datautputstream.writeByte(this.subRoutes==null ? 0 : this.subRoutes.size());
		if(this.subRoutes!=null){
			for(int i=0; i<this.subRoutes.size(); i++)
				((FlightRoute)this.subRoutes.elementAt(i)).save(datautputstream);
		}
		// Linked routes are written by code only, which is why loading needs resolveLinks.
		datautputstream.writeByte(this.linkedRoutes==null ? 0 : this.linkedRoutes.size());
		for(int i=0; i<this.linkedRoutes.size(); i++)
			datautputstream.writeUTF(((FlightRoute)this.linkedRoutes.elementAt(i)).code);
	}
	public final String toString(){
		// Shows the route as the first airport's text, a dash, and the last airport's text.
		Airport airport=(Airport)this.stops.elementAt(0);
		Airport airport1=(Airport)this.stops.elementAt(this.stops.size()-1);
		return airport.toString()+"-"+airport1.toString();
	}
	/**
	 * Makes one two-airport sub-route for each pair of stops in order i<j, so n stops give
	 * n(n-1)/2 sub-routes. Example: stops A,B,C give A-B, A-C and B-C. Each one copies this
	 * route's code, owner, plane settings and discount.
	 */
	private Vector createSubRoutes(Vector vector){
		Vector v=new Vector();
		for(int i=0; i<vector.size()-1; i++){
			for(int j=i+1; j<vector.size(); j++){
				Airport airport=(Airport)vector.elementAt(i);
				Airport airport1=(Airport)vector.elementAt(j);
				FlightRoute route=new FlightRoute(this.network, this.owner, this.code,
										  airport, airport1, this.planeModel,
										  this.planeCount, this.frequency,
										  this.discount, this);
				v.addElement(route); 
			}
		}
		return v;
	}
	/**
	 * Draws every leg that has at least one end in viewRegion, in a different color when the route
	 * runs at a loss.
	 */
	public final void paint(Graphics g, int viewRegion){
		// icon offsets per region; entry 6 stands in for region 2 when linked with region 0
		int cityIcon[][] = {{336, 91},{128, 0},{0, 9},{373, 193},{135, 58},{207, 26}
														 , {534, 9}};
		int x0, y0, x1, y1;
		for(int i=0; i<this.stops.size()-1; i++){
			Airport a1=(Airport)this.stops.elementAt(i);
			Airport a2=(Airport)this.stops.elementAt(i+1);
			if(a1.region==viewRegion||a2.region==viewRegion){
				g.setColor(this.profit<0 ? 16711680 : 16777215);
				int[] relative = cityIcon[viewRegion];
				int[] icon1 = cityIcon[a1.region];
				int[] icon2 = cityIcon[a2.region];
				if((a1.region==2&&a2.region==0)||(a2.region==2&&a1.region==0)){
					if(a1.region==2)icon1=cityIcon[6];
					if(a2.region==2)icon2=cityIcon[6];
					if(viewRegion==2)relative=cityIcon[6];
				}
				// An airport of another region is shifted from the current view's icon offset to its
				// own, so lines join across icons.
				x0=a1.region==viewRegion?a1.mapX:a1.mapX-relative[0]+icon1[0];
				y0=a1.region==viewRegion?a1.mapY:a1.mapY-relative[1]+icon1[1];
				x1=a2.region==viewRegion?a2.mapX:a2.mapX-relative[0]+icon2[0];
				y1=a2.region==viewRegion?a2.mapY:a2.mapY-relative[1]+icon2[1];
				g.drawLine(x0, y0, x1, y1);
			}
		}
	}
	public GameManager network;
	public Company owner;
	public String code;
	/**
	 * linkedRoutes holds code strings between load and resolveLinks, and FlightRoute objects at
	 * all other times.
	 */
	public Vector stops=new Vector(), subRoutes, linkedRoutes;
	public FlightRoute parent;
	/**
	 * kind is 2 for sub-routes. For two-airport routes it is 1 or 0 by region, and the multi-stop
	 * constructor leaves it 0. discount is a percentage of the base fare.
	 */
	public byte kind, frequency, planeModel, planeCount, loadFactor, serviceLevel, adLevel;
	public short ticketPrice, distance, discount;
	public int passengers, capacity, revenue, totalCost, profit, adCost, serviceCost, fuelCost,
		maintenanceCost;
	/**
	 * Builds a multi-stop route from an ordered list of airports. Its distance is the sum of leg
	 * distances times 100.
	 */
	public FlightRoute(GameManager network, Company company, String code, Vector stops,
					   int planeModel, int planeCount, int frequency, int ticketPrice){
		this.subRoutes=null;
		this.linkedRoutes=new Vector();
		this.parent=null;
		this.network=network;
		this.code=code;
		this.stops=stops;
		this.planeModel=(byte)planeModel;
		this.planeCount=(byte)planeCount;
		this.frequency=(byte)frequency;
		this.serviceLevel=company.serviceLevel;
		this.adLevel=company.adLevel;
		this.ticketPrice=(short)ticketPrice;
		Airport airport=(Airport)this.stops.elementAt(0);
		Airport airport2=(Airport)this.stops.elementAt(this.stops.size()-1);
		for(int i2=1; i2<stops.size(); i2++){
			Airport airport1=(Airport)stops.elementAt(i2);
			this.distance+=network.distances[airport.nameIndex][airport1.nameIndex]*100;
			airport=airport1;
		}
		for(int i2=0; i2<stops.size(); i2++){
			airport=(Airport)stops.elementAt(i2);
			// Each stop loses frequency stands for the company, and the company's cash is charged
			// routeCost.
			airport.stands[company.index]-=frequency;
		}
		long cost=GameManager.routeCost(this.stops);
		company.cash-=cost;
		this.capacity=network.planeSpecs[planeModel][1]*frequency*12;
		this.owner=company;
		airport=(Airport)this.stops.elementAt(0);
		// Discount is derived from the direct end-to-end table entry. Example: price 2800 and
		// entry 100 give 2800*100/100/28 = 100%.
		this.discount=(short)(ticketPrice*100/
							  network.distances[airport.nameIndex][airport2.nameIndex]/28);
		// Sub-routes are built last, because createSubRoutes copies owner and discount, which must
		// already be set.
		this.subRoutes=createSubRoutes(stops);
	}
	/**
	 * Builds a sub-route of kind 2 with no cash or stand charge. Its price reverses the discount
	 * formula: discount 100 over a table entry of 50 gives distance 5000 and price
	 * 100*28*5000/10000 = 1400.
	 */
	private FlightRoute(GameManager network, Company company, String code, Airport airport,
						Airport airport1, int planeModel, int planeCount, int frequency, short discount,
						FlightRoute parent){
		this.subRoutes=null;
		this.linkedRoutes=new Vector();
		this.parent=null;
		this.network=network;
		this.code=code;
		this.stops=new Vector();
		this.stops.addElement(airport);
		this.stops.addElement(airport1);
		this.kind=2;
		this.distance=(short)(network.distances[airport.nameIndex][airport1.nameIndex]*100);
		this.planeModel=(byte)planeModel;
		this.planeCount=(byte)planeCount;
		this.frequency=(byte)frequency;
		this.serviceLevel=company.serviceLevel;
		this.adLevel=company.adLevel;
		this.ticketPrice=(short)(discount*28*this.distance/10000);
		this.capacity=network.planeSpecs[planeModel][1]*frequency*12;
		this.owner=company;
		this.discount=discount;
		this.parent=parent;
		network.linkRoute(this);
	}
	/**
	 * Builds a direct two-airport route. It charges frequency stands at both ends and routeCost
	 * from cash. Example: distance 5000 and price 1400 give a discount of 1400*10000/5000/28 =
	 * 100.
	 */
	public FlightRoute(GameManager network, Company company, String code, Airport airport,
					   Airport airport1, int planeModel, int planeCount, int frequency, int ticketPrice){
		this.subRoutes=null;
		this.linkedRoutes=new Vector();
		this.parent=null;
		this.network=network;
		this.code=code;
		this.stops=new Vector();
		this.stops.addElement(airport);
		this.stops.addElement(airport1);
		// Kind 1 when both airports share a region, 0 otherwise.
		this.kind=1;
		if(airport.region!=airport1.region)
			this.kind=0;
		this.distance=(short)(network.distances[airport.nameIndex][airport1.nameIndex]*100);
		airport.stands[company.index]-=frequency;
		airport1.stands[company.index]-=frequency;
		this.serviceLevel=company.serviceLevel;
		this.adLevel=company.adLevel;
		this.planeModel=(byte)planeModel;
		this.planeCount=(byte)planeCount;
		this.frequency=(byte)frequency;
		this.ticketPrice=(short)ticketPrice;
		this.capacity=network.planeSpecs[planeModel][1]*frequency*12;
		this.owner=company;
		long cost=GameManager.routeCost(this.stops);
		company.cash-=cost;
		this.discount=(short)(ticketPrice*10000/this.distance/28);
		network.linkRoute(this);
	}
	/**
	 * Builds an empty route for load to fill in.
	 */
	public FlightRoute(GameManager network){
		this.subRoutes=null;
		this.linkedRoutes=new Vector();
		this.parent=null;
		this.network=network;
	}
}
