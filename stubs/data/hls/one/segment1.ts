placeholder MPEG-TS segment one/segment1.ts (no real video; the player loads it and keeps buffering)
