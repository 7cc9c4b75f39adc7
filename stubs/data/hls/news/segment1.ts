placeholder MPEG-TS segment news/segment1.ts (no real video; the player loads it and keeps buffering)
