package app.pelrovio;

/**
 * Holds in memory an array of floating-point X and Y coordinates of a path
 * and returns X & Y of the point lying at a given distance along that path.
 */
public class PathFollower {
	// Полная длина пути
	public float totalLength  = 0f;
	// Массив опорных точек пути в виде пар (X,Y)
	private float[] points = null;
	// Массив кумулятивных длин — длина пути до каждой точки
	private float[] cumulativeLengths = null;
	// Буферный массив для возврата координат текущей позиции актёра
	private float[] tempPoint = new float[2];

	/**
	 * Coordinates are x,y pairs, and cumulativeLengths[i] is the path length up to point i. At
	 * least one pair is needed, since slot 0 is written unconditionally. Example:
	 * (0,0),(3,4),(3,10) give 0, 5, 11 and totalLength 11.
	 */
	public void setPoints(int[] coords) {
		totalLength = 0f;
		points = new float[coords.length];
		cumulativeLengths = new float[coords.length/2];

		cumulativeLengths[0] = 0f;
		for(int i=0;i<coords.length/2;i++) {
			// Сохраняем текущую точку пути
			points[i*2] = coords[i*2];
			points[i*2+1] = coords[i*2+1];

			// Начиная со второй точки — добавляем длину сегмента к общей длине
			if(i>0) {
				double dx = points[i*2-2]-points[i*2];
				double dy = points[i*2-1]-points[i*2+1];
				// Евклидово расстояние между соседними точками
				totalLength += (float)Math.sqrt( (dx*dx) + (dy*dy) );
				// Сохраняем кумулятивную длину для поиска сегмента по пройденной длине
				cumulativeLengths[i] = totalLength;
			}
		}
	}

	/**
	 * Returns a shared buffer that the next call overwrites, so copy the values to keep them.
	 * Distances outside 0..totalLength clamp to the end points.
	 */
	public float[] pointAt(float pathDistance) {
		//pathDistance - 0 - start, totalLength - end of path
		//find the point by passed path length
		if(pathDistance <= 0f) {
			// Стартовая позиция — первая точка
			tempPoint[0] = points[0];
			tempPoint[1] = points[1];
			return tempPoint;
		} else if(pathDistance >= totalLength) {
			// Финальная позиция — последняя точка
			tempPoint[0] = points[points.length-2];
			tempPoint[1] = points[points.length-1];
			return tempPoint;
		}

		// The search ends because pathDistance is below totalLength, the last entry. A zero-length
		// segment is never selected, so the division below is never by zero. Example: 8 on the
		// path above selects segment 2, with segmentFraction 0.5 and point (3,7).
		int stepIdx = 1;
		// Находим сегмент, в котором уже окажется искомое значение pathDistance
		while(pathDistance > cumulativeLengths[stepIdx]) ++stepIdx;
		//linear interpolate
		// Кумулятивная длина до текущего сегмента
		float lenUntilNow = cumulativeLengths[stepIdx-1];
		// Кумулятивная длина до конца текущего сегмента
		float current = cumulativeLengths[stepIdx];
		// Доля пройденной длины внутри текущего сегмента (0.0…1.0)
		float segmentFraction = (pathDistance-lenUntilNow) / (current - lenUntilNow);
		// Получаем координату по X внутри текущего сегмента
		tempPoint[0] = points[stepIdx*2-2]+segmentFraction*(points[stepIdx*2]-points[stepIdx*2-2]);
		// Аналогично получаем координату Y
		tempPoint[1] = points[stepIdx*2-1]+segmentFraction*(points[stepIdx*2+1]-points[stepIdx*2-1]);

		return tempPoint;
	}
}
