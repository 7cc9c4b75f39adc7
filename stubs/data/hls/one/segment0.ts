placeholder MPEG-TS segment one/segment0.ts (no real video; the player loads it and keeps buffering)
