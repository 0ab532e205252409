package app.pelrovio;

// Клас для генерации параметризованных волн монстров
public class WaveGenerator {

	public float[] params = new float[11];// 11 numerical parameters of waves
	//0 - hp growth power
	//1 - hp multiplier
	//2 - hp base
	//3 - cost growth power
	//4 - cost multiplier
	//5 - cost base
	//6 - kill points growth power
	//7 - kill points multiplier
	//8 - kill points base
	//9 - minimal group size of special spawns (0 disables random special spawns)
	//10 - power applied to the random group size
	public int spawnTable[]; // генерируемая таблица описаний спавнов волны
	
	/**
	 * Returns (2 + floor(r^sizePower * min(6, idx/2))) * 3: always 6 for the first two spawns and at
	 * most 21 later. A larger sizePower favours small groups.
	 */
	private int groupSize(float sizePower, int idx) {
		// счёт монстров в группе: случайность + привязка к номеру спавна
		double howMuch = Math.pow(Math.random(), sizePower); // случайный множитель
		return (2 + (int)(howMuch*Math.min(6,(idx/2))))*3; // учёт номера спавна
	}
	
	public void generateSpawns(int amount) {
		int spawnType;// monster type of the spawn
		int count, wt;
		float sizePower = params[10];// power for random group size

		spawnTable = new int[amount*8]; //8 values per spawn: type,count,hp,cost,killPoints,fixed 10,spawnTime,color
		int l=0;
		for(int i=0;i<amount;i++) {
			double hp = params[1]*Math.pow((double)i+1, params[0]) + params[2];
			double cost = params[4]*Math.pow((double)i+1, params[3]) + params[5];
			double killPoints = params[7]*Math.pow((double)i+1, params[6]) + params[8];
			count = groupSize(sizePower,i);
			//какая-то случайность в создании монстров
			if(Math.random()<0.15f && i>6) 
				cost*=0.3f;
			//тип спавна - по номеру спавна
			spawnType = i%11;
			//и иногда сдвигаем тип на 2
			if(Math.random()<0.2f) { spawnType+=2; spawnType=spawnType%11; }
			
			//special events
			boolean specialsSpawn = false;
			// Requires count of at least 9 and params[9] above 0, so a random special group never
			// gets a count of zero.
			if(i>10 && l>2 && count>8 && Math.random()<0.12f && params[9]>0) {
				specialsSpawn=true;
			}
			if(i == amount-1) specialsSpawn=true; //last spawn is always special
			//если юнит спец - множим всё (после генерации)
			if(specialsSpawn) {
				float add=0;
				
				// Totals are scaled by the old count and divided by the new one below, so the
				// special group keeps the regular group's total hp and cost and 70% of its kill
				// points.
				hp*=count;
				cost*=count;
				killPoints=killPoints*count*0.7f;
				// размер группы спецмонстров
				wt = (count/5)+1;
				if(wt>3) wt=3;//max 3
				if(i==amount-1) wt=1;
				// Не меньше минимального размера группы из params[9]
				if(wt < (int)params[9]) wt = (int)params[9]; 
				int span = wt-(int)params[9]+1;
				// Picks a count from params[9] up to wt.
				count = (int)params[9] + (int)(Math.random()*span) % span;
				
				if(i==amount-1) {
					// Example: amount 20 gives add 0.6, so the final single monster gets 3 times
					// the group's total hp.
					add=((float)amount+40)/100f;
					if(add>1.0f) add=1.0f;
					hp*=((add)*5f);
					count=1;
					spawnType = 14;
				} else {
					// Random values 0..3 taken mod 3 make 11 twice as likely as 12 or 13.
					spawnType = 11 + (int)(Math.random()*4) %3;//11 or 12 or 13
				}
				
				hp/=count;
				cost/=count;
				killPoints/=count;
			}
			++l;
			
			//если у типа монстра задан параметр [2], здоровье уменьшается на случайную долю от него
			if(Monster.stats[spawnType][2]!=0) {
				// stats[spawnType][2] is a percent, and the cut is 50-100% of it; 20 gives a factor
				// between 0.80 and 0.90. spawnType reaches 14, so stats needs rows up to 14.
				float cff = 1f-(((float)Monster.stats[spawnType][2])*0.01f*(((float)Math.random())*0.5f+0.5f));
				hp*=cff;
			}
			
			//rounding params
			hp = Math.floor(hp);
			cost = Math.floor(cost);
			killPoints = Math.floor(killPoints);
			
			//fill spawns array
			spawnTable[i*8+0]=spawnType;
			spawnTable[i*8+1]=Math.min(count,Monster.stats[spawnType][0]);
			spawnTable[i*8+2]=(int)hp;
			spawnTable[i*8+3]=(int)cost;
			spawnTable[i*8+4]=(int)killPoints;
			spawnTable[i*8+5]=10;
			// A random 0..49 plus a base that rises linearly to 50 at the last spawn.
			spawnTable[i*8+6]=(int)(Math.random()*50.0) + (int)((float)(i+1)/(float)amount*50f);
			//SET COLOR
			float x = ((float)i)/((float)amount);
			float addx = Math.min(0.4f+(4f*(x+0.3f)*(1f-x)), 1f);
			int r = (int)(x * 255f);
			int gg = (int)(addx * 255f); 
			int b = (int)((1f-x)*(1f-x) * 255f);
			//---
			r*=65536; gg*=256;
			// Packed as 0xRRGGBB with the top byte left zero.
			spawnTable[i*8+7]=(0xffffffff&r)+(0xffffffff&gg)+(0xffffffff&b);
		}
	}
}
